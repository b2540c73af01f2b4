// Stand-in do NeoForge: os lados em que um mod pode rodar.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
