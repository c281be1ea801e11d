package com.calterex.mesh;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Each machine is its own thread with a Looper. Every state change, the timer and the send and
 * receive work go through mLocalHandler, so they run one message at a time rather than on the
 * caller's thread.
 */
abstract class StateMachine extends Thread {
	private static final String TAG = "Mesh:StateMachine";
	
	/**
	 * These 'what' codes belong to this class's handler only. UpperProtocolLayer uses the opposite
	 * numbering (RECEIVE 1, SEND 2), so the two sets must not be mixed.
	 */
	private static final int MESSAGE_SEND_PACKET = 1;
	private static final int MESSAGE_RECEIVE_PACKET = 2;

	private static final String KEY_PACKET = "PACKET";
	private static final String KEY_STATE_ID = "STATEID";
	private static final String KEY_EXPECTED_RESPONSE = "EXPECTEDRSP";
	
	/**
	 * This will be the initial state of all state machines.
	 */
	protected static final int STATE_NONE = 0;
	
	/**
	 * This state indicates that the state machine has send a command to the MCP
	 * and is waiting for a response.
	 */
	protected static final int STATE_MESSAGE_PROCESSOR = 1;
	
	/**
	 * The first index available for use in the derived class state machine.
	 * Any states the derived machine requires should have IDs that are higher
	 * than this value.
	 */
	protected static final int FIRST_STATE_INDEX = 2;
	
	/**
	 * The current state of this machine.
	 */
	private int currentState;
	
	/**
	 * The initial state (post construction) of the state machine.
	 */
	private int initialState;
	
	/**
	 * The Handler belonging to the MeshService that creates this state machine.
	 * Used to emit completion / failure updates back to the main Service.
	 */
	private Handler clientHandler = null;
	
	/**
	 * The MTL associated with this StateMachine.
	 */
	private MTL transport;
	
	/**
	 * The ID of the device at the remote therminus of this transaction.
	 */
	private int remoteDeviceId = 0;

	/**
	 * A record of the last packet sent. Does NOT contain any retransmission information;
	 * when a retransmission occurs the full packet must be populated before
	 * re-sending.
	 */
	private Packet lastSent = null;
	
	/**
	 * If the state machine is in STATE_MESSAGE_PROCESSOR, this indicates the
	 * opcode that has been sent; using this we can deduce whether the next
	 * received packet should be automatically handled by the MessageProcessor.
	 */
	private int expectedResponseOpcode = 0;
	
	/**
	 * The HashMap containing the TransactionState associated with each state in this state machine.
	 * The key of this map is the State ID; it does not need to be continuous and can be used
	 * to jump between non-adjacent states.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, TransactionState> states = new HashMap<Integer, TransactionState>();

	/**
	 * Called when the state machine timer expires.
	 * 
	 * When this is called, it is not possible to retransmit the last packet, so generally a timeout
	 * message will be posted back to the client.
	 * 
	 * If a packet is received just as the timer expires, and we're waiting for a response, it will
	 * still be processed (and any additional packets are fair game). But this gives a chance to fail
	 * hard.
	 */
	protected void onTransactionTimeout() {
		// Only a machine waiting for an MCP response tells the client about the timeout. In other
		// states the timeout callback just completes the transaction without telling the client.
		if(this.currentState == StateMachine.STATE_MESSAGE_PROCESSOR) {
			//The timer expired while waiting for a response: post the timeout message to the client.
			Bundle messageBundle = new Bundle();
			// The client receives the opcode it was waiting for under "EXPECTEDOPCODE".
			Message msg = Message.obtain(getClientHandler(), UpperProtocolLayer.MCP_MESSAGE_START);
			messageBundle.putInt("EXPECTEDOPCODE", expectedResponseOpcode);
			msg.setData(messageBundle);
			msg.sendToTarget();
		}
	}
	
	/**
	 * The constructor for the StateMachine.
	 * 
	 * The StateMachine class is used for most protocol layers further up than the bearer.
	 * 
	 * @param initialState The initial (and terminal) state of this StateMachine.
	 * @param deviceId The ID of the remote device of this transaction.
	 * @param clientHandler The Handler to process callbacks intended for the client.
	 * @param transport The Mesh Transport Layer that this StateMachine is associated with.
	 */
	StateMachine(int initialState, int deviceId, Handler clientHandler,
			MTL transport) {
		// The initial state is also the terminal state. transactionComplete() returns here, and
		// processReceivedPacket treats an unhandled event in this state as the end of a
		// transaction.
		this.initialState = initialState;
		this.currentState = initialState;
		this.clientHandler = clientHandler;
		this.transport = transport;
		this.remoteDeviceId = deviceId;
	}
	
	/**
	 * Get's the device ID associated with this transaction. (The ID of the
	 * *other* device, i.e. the one that is NOT the phone or this device.)
	 * 
	 * @return The device ID.
	 */
	protected int getDeviceId() {
		return this.remoteDeviceId;
	}
	
	/**
	 * Set's the device ID associated with this transaction. (The ID of the
	 * *other* device, i.e. the one that is NOT the phone or this device.)
	 * 
	 * @param id The ID to set.
	 */
	protected void setDeviceId(int id) {
		this.remoteDeviceId = id;
	}
	
	/**
	 * Add an associated TransactionState and its associated ID (as a key)
	 * into our HashMap.
	 * @param stateId The ID of the TransactionState.
	 * @param state The TransactionState itself.
	 */
	protected void addTransactionState(int stateId, TransactionState state) {
		// A second registration with the same stateId replaces the first one.
		states.put(stateId, state);
	}
	
	/**
	 * Return the handler that allows the StateMachine to send
	 * communications back to the Service.
	 * @return the Handler for the StateMachine
	 */
	protected Handler getClientHandler() {
		return this.clientHandler;
	}
	
	/**
	 * Returns the MTL; used by plugin state machines to skip the MTL by talking directly to the device.
	 * @return The Mesh Transport Layer.
	 */
	protected MTL getTransport() {
		return transport;
	}
	
	/**
	 * Used by derived classes when sending a packet to the MTL; handles
	 * sending the packet and advancing to the next state.
	 * @param p The packet to send.
	 * @param nextStateId The state to advance to after sending.
	 * @param expectedResponse The opcode expected in response, or 0.
	 */
	protected void sendPacket(Packet p, int nextStateId, int expectedResponse) {
		// This does not transmit directly. It posts to the handler so the transmit, timer reset
		// and state change happen together on the handler's thread.
		Message sendMessage = Message.obtain(mLocalHandler, StateMachine.MESSAGE_SEND_PACKET);
		// put the packet into the message
		Bundle messageBundle = new Bundle();
		messageBundle.putParcelable(StateMachine.KEY_PACKET, p);
		messageBundle.putInt(StateMachine.KEY_STATE_ID, nextStateId);
		messageBundle.putInt(StateMachine.KEY_EXPECTED_RESPONSE, expectedResponse);
		sendMessage.setData(messageBundle);
		sendMessage.sendToTarget();
	}
	
	/**
	 * Used by derived classes to handle a received packet; processes the packet
	 * @param p The received packet.
	 */
	protected void receivePacket(Packet p) {
		Message recvMessage = Message.obtain(mLocalHandler, StateMachine.MESSAGE_RECEIVE_PACKET);
		// put the packet into the message
		Bundle messageBundle = new Bundle();
		messageBundle.putParcelable(StateMachine.KEY_PACKET, p);
		recvMessage.setData(messageBundle);
		recvMessage.sendToTarget();
	}
	
	/**
	 * Decode a received packet and convert it to an Event that the
	 * State Machine can process.
	 * 
	 * @param p The Packet to process.
	 * @return The Event given by the Packet.
	 */
	protected abstract int getEvent(Packet p);

	/**
	 * Method declaration to modify a packet for retransmission. Since different packets
	 * require different operations to be performed to them prior to retransmission, it's
	 * up to the derived class to do whatever is required.
	 * 
	 * These might include:
	 * * Updating the transaction ID
	 * * Updating the sequence number
	 *
	 * @param p The packet that is about to be retransmitted.
	 */
	protected abstract void modifyPacketForResend(Packet p);

	/**
	 * Handler that processes send and receive messages on this machine's thread. run() creates it
	 * on the machine's own Looper, and start() returns once it is there.
	 */
	protected volatile Handler mLocalHandler = null;

	private final ConditionVariable mLocalHandlerReady = new ConditionVariable();
	
	private static class StateMachineMessageHandler extends Handler {

		/**
		 * The static nested handler holds only a weak reference, so messages still queued do not
		 * keep the machine reachable.
		 */
		private final WeakReference<StateMachine> mParent; 
		
		StateMachineMessageHandler(StateMachine parent){
			mParent = new WeakReference<StateMachine>(parent);
		}
		
		@Override
	    public void handleMessage(Message msg) {
			
			switch(msg.what){
			case MESSAGE_SEND_PACKET:
				{
					// Every send message restarts the 2 second timeout, even when the packet turns
					// out to be null.
					mParent.get().resetTimer();
					Packet p = msg.getData().getParcelable(KEY_PACKET);
					int nextStateId = msg.getData().getInt(KEY_STATE_ID);
					int expectedResponse = msg.getData().getInt(KEY_EXPECTED_RESPONSE);
 					
					if(p != null) {
						mParent.get().transport.transmitPacket(p);
						// STATE_NONE means fire and forget. The packet is sent once, no attempt is
						// consumed, lastSent is not recorded, and the machine completes at once.
						if(nextStateId != STATE_NONE) {
							// The count is consumed per transmission, and retransmission happens
							// only while getSendAttempts() stays above zero. So the attempt count
							// set on the packet bounds the total number of transmissions.
							p.decrementSendAttempts();
							// The same object is kept, so modifyPacketForResend changes this
							// instance before it is sent again.
							mParent.get().lastSent = p;
							mParent.get().setState(nextStateId);
							mParent.get().expectedResponseOpcode = expectedResponse;
						}
						else {
							//Complete and back to first state.
							mParent.get().transactionComplete();
						}
					}
				}
				break;
			case MESSAGE_RECEIVE_PACKET:
				// Any incoming packet restarts the timer. The timeout therefore measures silence
				// since the last packet in either direction.
				mParent.get().resetTimer();
				
				Packet rp = msg.getData().getParcelable(KEY_PACKET);
				// A message without a packet is ignored, but the timer has already been restarted.
				if(rp != null)
				{
					mParent.get().processReceivedPacket(rp);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void start() {
		super.start();
		mLocalHandlerReady.block();
	}

	@Override
	public void run(){
		// run() only hosts the message loop and does not return while the Looper is running.
		Looper.prepare();
		mLocalHandler = new StateMachineMessageHandler(this);
		mLocalHandlerReady.open();
		Looper.loop();
	}	
	
	/**
	 * Timer is used to handle transactions that have stalled. If waiting for a packet since sending
	 * a state, a timer is started; this is cancelled once a packet is received. If the timer expires,
	 * another state is generated and the packet re-transmitted.
	 */
	private void resetTimer() {
        //Cancel any pending timeout, as we're re-starting the timer.
        cancelTimer();
        //Schedule the timeout callback.
        mLocalHandler.postDelayed(timeoutCallback, 2000); // 2 seconds
	}
	
	/**
	 * removeCallbacks matches by identity, so the timer must always be posted and cancelled with
	 * the same timeoutCallback instance.
	 */
	private void cancelTimer() {
        //Cancel any pending timeout.
        mLocalHandler.removeCallbacks(timeoutCallback);
	}
	
	//State machine timer: used to time out transactions.
	private final Runnable timeoutCallback = new Runnable() {
        @Override
        public void run() {
            //Timer expired: assume breakage of the operation.
            //Therefore, if we still have retransmissions left, re-transmit
            //But if no retransmissions left, post expiry message.
            if((lastSent != null) && (lastSent.getSendAttempts() > 0)){
                //Regenerate the data within the packet for the next retransmit.
                //derived classes must ensure that the packet is re-generated correctly.
                modifyPacketForResend(lastSent);
                // The retransmission goes back through sendPacket with the current state. The
                // machine stays where it is, the timer restarts, and one more attempt is consumed.
                sendPacket(lastSent, currentState, expectedResponseOpcode);
            }
            else {
                //Hard failure: abort state machine.
            	onTransactionTimeout();
                // Completing after a hard failure resets the state and sends
                // MESSAGE_MACHINE_READY, so the layer can return this machine to its pool.
                transactionComplete();
            }
            
        }
	};
	
	/**
	 * Set's the current state machine state. Typically used via the TransactionState's
	 * receivePacket method via the StateAction Access packet-reception callback.
	 * 
	 * @param newState The StateId that the machine shall jump to.
	 */
	protected void setState(int newState) {
		// No check is made here. A packet received in any state other than STATE_MESSAGE_PROCESSOR
		// is looked up in states, so such a state must have been registered with
		// addTransactionState.
		this.currentState = newState;
	}
	
	/**
	 * Inform the State Machine that it has now reached a terminal state. Usually called
	 * from within a TransactionState's receivePacket method; set's the internal
	 * state back to the initial state to allow for the next transaction.
	 */
	protected void transactionComplete() {
		// Cancel first, so that a pending timeout cannot retransmit lastSent after the transaction
		// has ended, and forget lastSent, so that no later timeout can either.
		cancelTimer();
		this.lastSent = null;
		this.setState(initialState);
		//Inform client that we've finished and are ready for a new packet.
		Message readyMsg = Message.obtain(clientHandler, UpperProtocolLayer.MESSAGE_MACHINE_READY);
		// Put the sender ID (and no packet) into the message.
		Bundle messageBundle = new Bundle();
		// UpperProtocolLayer uses this device ID to move the machine from busy to available. It
		// must still be the ID the machine was assigned.
		messageBundle.putInt(UpperProtocolLayer.KEY_DEVICE_ID, getDeviceId());
		readyMsg.setData(messageBundle);
		readyMsg.sendToTarget();
		
	}
	
	/**
	 * Called by the StateMachine when we've sent a packet and we've received a response.
	 * Converts the packet into an event; in STATE_MESSAGE_PROCESSOR the event is handed
	 * over to the MessageProcessor, otherwise the current TransactionState's action for the
	 * event is run.
	 * 
	 * A key part to this process is that the StateMachine can be seen by a given bearer as
	 * being *either* in the state of waiting for an MCP response OR waiting for a randomly
	 * received MP update. 
	 * 
	 * At the beginning of a transaction the former logic kicks in: the response to the command
	 * given in the originally sent packet is sent to the MP. When the MP is done with that
	 * packet, the StateMachine returns back to its starting state and emits a message back to
	 * the client informing it that it is ready to process new packets again.
	 * 
	 * @param packet The packet to process.
	 */
	private void processReceivedPacket(Packet packet) {
		//Process packet here.
		int event = this.getEvent(packet);
		
		// In this state the registered TransactionStates are not consulted at all. Packets whose
		// event differs from expectedResponseOpcode are dropped.
		if(this.currentState == STATE_MESSAGE_PROCESSOR){
			//Automatic processing for the MessageProcessor.
			//This way, the MCP is involved in the state-machine control without the bearer or user code
			//needing to be.
			autoProcessPacket(packet, event);
		}
		else {
			//Manual processing to an arbitrary TransactionState.
			StateAction action = this.states.get(this.currentState).getActionForEvent((byte) (event & 0xFF));
			
			// With no action for the event, the packet is dropped unless the machine is in its
			// initial state. Outside the initial state the timer keeps running, and the attempt
			// limit eventually ends the transaction.
			if(action != null) {
				// A non-null result is sent as a reply that keeps the current state and expects no
				// opcode. Changing state is left to the action.
				Packet p = action.process(packet);
				if(p != null) {
					//Send a response
					sendPacket(p, this.currentState, 0);
				}
			}
			else {
					//No action to be performed on this event.
					//If we're in the initial state, this should be interpreted as a completed packet transaction.
					if(this.currentState == this.initialState)
					{
						//We've finished.
						this.transactionComplete();
					}
			}
		}
	}

	/**
	 * Used if the MP shall handle a payload returning from the MCP; in
	 * STATE_MESSAGE_PROCESSOR the StateMachine jumps to here for auto processing. Basically we
	 * check that the event type is the same as the type that's expected as a response
	 * (since if it isn't it must be a packet we're not expecting and should be ignored).
	 * We pass it across to the MP, and if the MP is done with the packet it returns true,
	 * at which point we assume that we hit a terminal state and therefore inform the
	 * client that we're ready to continue with any additional transactions.
	 * 
	 * @param p The packet to process.
	 * @param event Integer representing the event in the packet.
	 * 
	 */
	private void autoProcessPacket(Packet p, int event) {
		//If we're waiting for this packet (opcode matches the response opcode
		//given in the original packet we sent), then process it automatically;
		//otherwise it's assumed that the packet needs to be ignored.
		if(event == this.expectedResponseOpcode && McpMessageProcessor.processEvent(event, this.clientHandler, p))
		{
			//McpMessageProcess has returned true, therefore it's complete and we're ready
			//to process and send new packets.
			this.transactionComplete();
		}
	}
}
