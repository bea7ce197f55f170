// Stand-in for FML's IModBusEvent (marker of events posted on a mod's bus).
package net.neoforged.fml.event;

public interface IModBusEvent {
}
