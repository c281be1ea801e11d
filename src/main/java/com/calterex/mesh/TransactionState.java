package com.calterex.mesh;

import android.annotation.SuppressLint;

import java.util.HashMap;

/**
 * A TransactionState represents one state of a state machine. Each TransactionState
 * has a name, and a map of StateActions, where each StateAction represents the action
 * that should be executed given the reception of a specific event. By default a
 * transaction "succeeds" (as in, the transfer of data between two devices suceeds)
 * when the transaction arrives back at its original state (having gone through other
 * states along the way).
 * A state can also "pass through" to another state, pointing the current machine
 * to a new TransactionState.
 */
final class TransactionState {

	/**
	 * The developer-friendly name of the transaction state. Used mostly in tracing 
	 * and debug.
	 */
	private String name;
	
	/**
	 * Hashmap associating a packet opcode with a StateAction.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Byte, StateAction> stateMap = new HashMap<Byte, StateAction>();
	
	/**
	 * Constructor for the Transaction State; can only be set on creation.
	 * @param name The developer-friendly name for the TransactionState's action. 
	 */
	TransactionState(String name) {
		// The name is used only by toString().
		this.name = name;
	}
	
	/**
	 * Implementation of toString that prints out the TransactionState name.
	 */
	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Adds an action to the HashMap; the event key is the packet opcode.
	 * @param eventId The 8-bit opcode of the packet to associate.
	 * @param action The StateProcess to associate with the packet.
	 */
	protected void addActionForEvent(byte eventId, StateAction action) {
		// Actions are keyed by one byte. Registering the same opcode again replaces the earlier
		// action.
		this.stateMap.put(eventId, action);
	}
	
	/**
	 * Return's the StateAction associated with the given packet ID.
	 * @param eventId The 8-bit opcode of the packet.
	 * @return The StateAction associated with the event, as defined
	 * by addActionForEvent. Returns null if no action has been
	 * defined.
	 */
	protected StateAction getActionForEvent(byte eventId) {
		// StateMachine passes (byte) (event & 0xFF), so only the low 8 bits of the event choose
		// the action. For example, events 0x1234 and 0x0034 reach the same action.
		return this.stateMap.get(eventId);
	}
	
}
