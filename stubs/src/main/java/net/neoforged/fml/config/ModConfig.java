// Stand-in do carregador do NeoForge (FML): os tipos de config de um mod.
package net.neoforged.fml.config;

public class ModConfig {

    public enum Type { COMMON }
}
