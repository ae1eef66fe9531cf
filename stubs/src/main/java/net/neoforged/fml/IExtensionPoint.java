// Stand-in for FML's net.neoforged.fml.IExtensionPoint: marker of the extensions a mod container keeps (e.g. its config screen factory).
package net.neoforged.fml;

public interface IExtensionPoint {}
