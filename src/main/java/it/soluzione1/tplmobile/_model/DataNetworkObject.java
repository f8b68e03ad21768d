/*
 * Contract for objects that return a tag string through getDataNetworkTag.
 */
package it.soluzione1.tplmobile._model;

public interface DataNetworkObject {
	public String getDataNetworkTag();
}
