package com.calterex.mesh;

import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Code for the Upper Protocol Layer, which sits on top of the Bearers and Mesh
 * Transport Layer, and is used by the Mesh Access and Mesh Profile layers
 * to handle packet transmssion and reception.
 * 
 * In order to reduce the cost of operations like creating threads and classes
 * with each new message, the UpperProtocolLayer introduces a StateMachine
 * pool. Each transaction with a remote device is allocated one StateMachine,
 * and when that transaction completes (i.e. we go back to the inital state of
 * the StateMachine) the machine is placed in a pool for future reuse.
 * 
 * The UpperProtocolLayer also provides hooks for encrypting and decrypting
 * the payload, which derived layers can override.
 */
abstract class UpperProtocolLayer extends Thread {
	
	private static final String TAG = "Mesh:UPPERLAYER";
	
	/**
	 * This caps how many machine threads are ever started. Machines are not stopped but kept in
	 * availableMachines for reuse. Beyond 10, transactions wait in waitingPackets.
	 */
	private static final int MAX_THREADS = 10;
	
	/**
	 * Message used to receive a packet from the MTL.
	 */
	protected static final int MESSAGE_RECEIVE_PACKET = 1;
	
	/**
	 * Message used to send a packet to the MTL.
	 */
	protected static final int MESSAGE_SEND_PACKET = 2;
	
	/**
	 * Message used to inform the UpperLayer that a State Machine is ready and can be re-used.
	 */
	protected static final int MESSAGE_MACHINE_READY = 3;

	/**
	 * MASP layer messages
	 */
	protected static final int MASP_MESSAGE_START = 100;

	/**
	 * MCP layer messages
	 */
	protected static final int MCP_MESSAGE_START = 200;
	
	/**
	 * Key for extracting the DeviceID of originating packets.
	 */
	protected static final String KEY_DEVICE_ID = "DEVICEID";
	
	/**
	 * Key for extracting the packet contained within a message.
	 */
	private static final String KEY_PACKET = "PACKET";
	
	/**
	 * Key used to indicate the machine state to change to for outgoing transactions.
	 */
	private static final String KEY_STATE_ID = "STATEID";
	
	/**
	 * Key used to indicate the expected response from the device (used by StateMachine
	 * to work out whether it should defer the packet to the UpperLayer for processing.
	 */
	private static final String KEY_EXPECTED_RESPONSE = "EXPECTEDRSP";
	
	/**
	 * Indicates whether we should be operating as a true parallel stack, or whether
	 * we should be operating in the "default" mode, which is that only one device
	 * at a time can be communicated with.
	 */
	private boolean mParallelTransactionsEnabled = false;
	
	/**
	 * List of state machines that are currently available for use.
	 */
	private ArrayList<StateMachine> availableMachines = new ArrayList<StateMachine>(UpperProtocolLayer.MAX_THREADS);

	/**
	 * The Array of all Busy state machines, each of which is associated with
	 * a device.
	 */
	private HashMap<Integer, StateMachine> busyMachines = new HashMap<Integer, StateMachine>(UpperProtocolLayer.MAX_THREADS);
	
	/**
	 * ArrayList of transactions which have not yet been assigned to a state machine.
	 */
	private ArrayList<NewTransaction> waitingPackets = new ArrayList<NewTransaction>();
	
	/**
	 * The Mesh Transport Layer associated with this UpperProtocolLayer.
	 */
	protected MTL mtlLayer = null;

	/**
	 * The Handler created by the MeshService for callbacks to it.
	 */
	protected Handler clientHandler = null;
	
	/**
	 * Tally of the number of machines currently running.
	 */
	private int numMachines = 0;
	
	/**
	 * Used to encrypt the packet's payload prior to encapsulation.
	 * 
	 * @param payload The payload to encrypt.
	 * @return The encrypted payload, to stick in the packet.
	 * @throws CryptoFailedException
	 */
	protected byte[] encryptPacket(byte[] payload) throws CryptoFailedException {
		// By default there is no encryption, and the payload is returned unchanged.
		return payload;
	}
	
	/**
	 * Used to decrypt the packet's payload.
	 * @param payload The payload to decrypt.
	 * @throws CryptoFailedException If the payload could not be decrypted
	 * due to an invalid key or corrupted data.
	 */
	protected void decryptPacket(byte[] payload) throws CryptoFailedException {
		// There is no return value, so an override must decrypt the array in place. By default
		// this does nothing.
		return;
	}
	
	/**
	 * Returns the StateMachine Instance that the UpperProtocolLayer uses to store and
	 * communicate with devices. Is called by assignMachineOrQueue to initialize a new state
	 * machine for the exchange of data between two devices.
	 * @param deviceId The device ID of the transaction.
	 * @return A new StateMachine.
	 */
	protected abstract StateMachine getStateMachineInstance(int deviceId);
	
	/**
	 * Get's the device ID used for a given packet transmission.
	 * Requires an override in the MAS and MPL to return the correct stuff.
	 * 
	 * @param p The transaction to process.
	 * @return A unique ID for this transaction.
	 */
	protected abstract int getUniqueTxId(Packet p);
	
	/**
	 * Get's the device ID used for a given packet reception.
	 * Requires an override in the MAS and MPL to return the correct stuff.
	 * 
	 * @param p The transaction to process.
	 * @return A unique ID for this transaction.
	 */
	protected abstract int getUniqueRxId(Packet p);
	
	/**
	 * Constructor for the UpperProtocolLayer.
	 * @param mtl The MTL that will be used by this layer.
	 * @param clientHandler A Handler to the client, used by the machines to inform
	 * the client of completed transfers / etc.
	 * @param enableParallelTransactions true to allow transactions with several devices at once.
	 */
	UpperProtocolLayer(final MTL mtl, Handler clientHandler, boolean enableParallelTransactions) {
		this.mtlLayer = mtl;
		this.clientHandler = clientHandler;
		this.mParallelTransactionsEnabled = enableParallelTransactions;
	}
	
	/**
	 * Process a packet received from the MTL.
	 * 
	 * Creates a "MESSAGE_RECEIVE_PACKET" callback message and sends it to
	 * ourself, where it is handled by the local handler.
	 * @param p The Packet to process.
	 */
	protected void processReceivedPacket(Packet p) {
		Message recvMessage = Message.obtain(mLocalHandler, MESSAGE_RECEIVE_PACKET);
		
		Bundle messageBundle = new Bundle();
		// The device ID is worked out on the caller's thread before posting, so getUniqueRxId must
		// be callable from that thread.
		messageBundle.putInt(KEY_DEVICE_ID, getUniqueRxId(p));
		messageBundle.putParcelable(KEY_PACKET, p);
		
		recvMessage.setData(messageBundle);
		
		recvMessage.sendToTarget();
	}
	
	/**
	 * Process a packet to send to the Client, either New/first packet in a new
	 * transaction, or response to a received packet -- we don't care which.
	 * 
	 * Creates a "MESSAGE_SEND_PACKET" callback message, which will be handled
	 * by the local handler.
	 * @param p The Packet to process.
	 * @param nextStateId The choice between PROCESSOR and NONE.
	 */
	protected void sendPacket(Packet p, int nextStateId) {
		Message sendMessage = Message.obtain(mLocalHandler, MESSAGE_SEND_PACKET);
		
		Bundle messageBundle = new Bundle();
		
		// As with reception, getUniqueTxId runs on the caller's thread. The ID decides which
		// machine, or which queue entry, gets the packet.
		messageBundle.putInt(KEY_DEVICE_ID, getUniqueTxId(p));
		messageBundle.putParcelable(KEY_PACKET, p);
		messageBundle.putInt(KEY_STATE_ID, nextStateId);
		
		sendMessage.setData(messageBundle);

		sendMessage.sendToTarget();
	}
	
	/**
	 * Sends a packet whose response is handled by the MessageProcessor; the machine
	 * moves to STATE_MESSAGE_PROCESSOR.
	 * @param p The Packet to process.
	 * @param expectedResponse The expected response opcode, which the MPL will use
	 * to eventually inform the client via clientHandler when the transaction has
	 * fully completed (i.e. - the reception of a packet between two devices with
	 * this specific response opcode indicates that the client should be informed
	 * to wake up and process a new packet.)
	 */
	protected void sendPacketSingleResponse(Packet p, int expectedResponse) {
		Message sendMessage = Message.obtain(mLocalHandler, MESSAGE_SEND_PACKET);
		
		Bundle messageBundle = new Bundle();
		
		messageBundle.putInt(KEY_DEVICE_ID, getUniqueTxId(p));
		messageBundle.putParcelable(KEY_PACKET, p);
		// This forces the machine into STATE_MESSAGE_PROCESSOR. The handler reads
		// KEY_EXPECTED_RESPONSE only for this state.
		messageBundle.putInt(KEY_STATE_ID, StateMachine.STATE_MESSAGE_PROCESSOR);
		messageBundle.putInt(KEY_EXPECTED_RESPONSE, expectedResponse);
		
		sendMessage.setData(messageBundle);
		
		sendMessage.sendToTarget();
	}
	
	/**
	 * Constructs the expected response packet and calls its big brother to finish off.
	 * @param p The Packet to process.
	 * @param maspOpcode The MASP Opcode of the MASP packet opcode.
	 * @param mcpOpCode The MCP Opcode of the MCP packet to be received.
	 */
	protected void sendPacketSingleResponse(Packet p, byte maspOpcode, byte mcpOpCode) {
		// The MASP opcode forms the high byte and the MCP opcode the low byte. For example, 0x12
		// and 0x34 give 0x1234. The & 0xFF stops a negative byte from sign-extending, so (byte)
		// 0x80 gives 0x80, not 0xFFFFFF80.
		int opcodeVal = ((maspOpcode & 0xFF) << 8) | (mcpOpCode & 0xFF); 
		sendPacketSingleResponse(p, opcodeVal);
	}
	
	/**
	 * Handler that processes send, receive and machine-ready messages on this layer's thread. run()
	 * creates it on the layer's own Looper, and start() returns once it is there.
	 */
	protected volatile Handler mLocalHandler = null;

	private final ConditionVariable mLocalHandlerReady = new ConditionVariable();
	
	private static class ProtocolMessageHandler extends Handler {
		
		private final WeakReference<UpperProtocolLayer> mParent;

		ProtocolMessageHandler(UpperProtocolLayer parent){
			mParent = new WeakReference<UpperProtocolLayer>(parent);
		}
		
		@Override
	    public void handleMessage(Message msg) {
			Packet p = null;
			int id = 0;
			int nextStateId = 0;
			
			switch(msg.what){
			case UpperProtocolLayer.MESSAGE_RECEIVE_PACKET:
				//Retrieve the sender ID and packet.
				id = msg.getData().getInt(KEY_DEVICE_ID);
				p = msg.getData().getParcelable(KEY_PACKET);
				
				if(p != null) {
					// A packet from a device that already has a machine always goes to that
					// machine.
					if(mParent.get().busyMachines.containsKey(id)) {
						//We're already running a transaction with this device.
						mParent.get().busyMachines.get(id).receivePacket(p);
					}
					else if(mParent.get().mParallelTransactionsEnabled || mParent.get().busyMachines.isEmpty()){
						//We're in parallel transaction mode, or no transactions are in progress.
						mParent.get().assignMachineOrQueue(OperationType.RECEIVE, id, p, 0, 0);
					}
				}
				break;
			case UpperProtocolLayer.MESSAGE_SEND_PACKET:
				//Retrieve the sender ID and packet.
				id = msg.getData().getInt(KEY_DEVICE_ID);
				p = msg.getData().getParcelable(KEY_PACKET);
				nextStateId = msg.getData().getInt(KEY_STATE_ID);
				
				int expectedResponse = 0;
				// For other states the expected response stays 0, which the machine treats as
				// "none expected".
				if(nextStateId == StateMachine.STATE_MESSAGE_PROCESSOR) {
					expectedResponse = msg.getData().getInt(KEY_EXPECTED_RESPONSE);
				}
				
				if(p != null) {
					// Sends are serialised per device only. mParallelTransactionsEnabled is not
					// consulted here, so sends to different devices start independently.
					if(mParent.get().busyMachines.containsKey(id)) {
						//We're already running a transaction with this device.
						//Add the new packet to the queue ready to run when done.
						mParent.get().queueNewTransaction(OperationType.SEND, id, p, nextStateId, expectedResponse);
					}
					else {
						//Create a new machine and setup a transaction.
						mParent.get().assignMachineOrQueue(OperationType.SEND, id, p, nextStateId, expectedResponse);
					}
				}
				break;
			case UpperProtocolLayer.MESSAGE_MACHINE_READY:
				//Get the Device ID of the completed transaction
				id = msg.getData().getInt(KEY_DEVICE_ID);
				
				int i;
				
				//Big loop: cleans up the current completed machine by moving it from BUSY to AVAILABLE
				//then runs through any remaining machines to see what to assign the machine to.
				
				if(mParent.get().busyMachines.containsKey(id)) {
					//Remove the machine from the BUSY collection.
					StateMachine m = mParent.get().busyMachines.remove(id);
					//Add this state machine to our list for reuse.
					mParent.get().availableMachines.add(m);
				}
				
				//Check to see if we've got any waiting transactions.
				if(!mParent.get().waitingPackets.isEmpty()) {
					//Search through the waiting transactions
					i = 0;
					// At most one waiting transaction is started per ready message. The break
					// right after remove(i) is what keeps this for-each from hitting a
					// ConcurrentModificationException. A SEND or RECEIVE entry is taken only if its
					// device is idle, so that a device never has two machines.
					for(NewTransaction transaction : mParent.get().waitingPackets) {
						if(transaction.operation == OperationType.SEND) {
							//Check our outgoing transaction to see if the target is available.
							if(!mParent.get().busyMachines.containsKey(transaction.id)) {
								//The Device IS available.
								//Remove the transaction from our queue as it's being processed now
								mParent.get().waitingPackets.remove(i);
								//Assign a machine to process this data.
								mParent.get().assignMachineOrQueue(OperationType.SEND, transaction.id,
										transaction.packet, transaction.nextStateId, transaction.expectedResponse);
								//Done.
								break;
							}
						}
						else if(transaction.operation == OperationType.RECEIVE
								&& !mParent.get().busyMachines.containsKey(transaction.id)) {
							//This is a received transaction
							//Remove the transaction from our queue as it's being processed.
							mParent.get().waitingPackets.remove(i);
							//Assign a machine to process this data.
							mParent.get().assignMachineOrQueue(OperationType.RECEIVE, transaction.id,
									transaction.packet, transaction.nextStateId, transaction.expectedResponse);
							//Done.
							break;
						}
						
						//Increment the list search pointer.
						i++;
					}
				}
				
				break;
			default:
				//Message passed over from the MAS etc. -- relay it up the chain.
				Message msgToForward = Message.obtain(mParent.get().clientHandler, msg.what);
				msgToForward.setData(msg.getData());
				msgToForward.sendToTarget();
				break;				
			}
		}
	}
	
	/**
	 * Add a new transaction to the defer queue; the new transaction
	 * will be processed as machines complete their jobs.
	 * @param op SEND or RECEIVE, the two options for transactions.
	 * @param id The deviceID for the transaction.
	 * @param p The Packet to either transmit or process.
	 * @param nextStateId Optional argument indicating the next state (either NONE or STATE_MESSAGE_PROCESSOR)
	 * @param expectedResponse The auto-processing opcode, if one exists; if not, pass 0.
	 */
	private void queueNewTransaction(final OperationType op, final int id, final Packet p,
			final int nextStateId, final int expectedResponse) {
		NewTransaction transaction = new NewTransaction(op, id, p, nextStateId, expectedResponse);
		this.waitingPackets.add(transaction);
	}
	
	/**
	 * Handle the assignment of a StateMachine to a new transaction, or if it can't be assigned,
	 * queue up the transaction data for processing when resources become available.
	 * @param op SEND or RECEIVE, the two options for transactions.
	 * @param id The deviceID for the transaction.
	 * @param p The Packet to either transmit or process.
	 * @param nextStateId Optional argument indicating the next state (either NONE or STATE_MESSAGE_PROCESSOR)
	 * @param expectedResponse The auto-processing opcode, if one exists; if not, pass 0.
	 */
	private void assignMachineOrQueue(final OperationType op, final int id, final Packet p,
			final int nextStateId, final int expectedResponse) {
		StateMachine m = null;
		
		// The pool is consumed from index 0. A reused machine is rebound to the new device, and
		// its state is left as transactionComplete() set it.
		if(!this.availableMachines.isEmpty()) {
			//We've got a machine available. 
			
			m = this.availableMachines.get(0);
			this.availableMachines.remove(0);
			m.setDeviceId(id);
		}
		else {
			//We don't have a machine available to process this packet, but we can make one available by creating
			//a new machine...
			if(numMachines >= UpperProtocolLayer.MAX_THREADS){
				//Maximum threads have been reached, so we have to queue this packet process for later.
				this.queueNewTransaction(op, id, p, nextStateId, expectedResponse);
				return;	//Packet queued, we can abort.
			}
			else {
				//Otherwise, fire off a new machine.
				m = this.getStateMachineInstance(id);
				
				// The machine's thread must be started before packets can be handled on its
				// Looper.
				m.start();
				
				this.numMachines++;
			}
		}

		//If we got here, it means we've got a machine for this packet.
		this.busyMachines.put(id, m);

		
		//Hand the packet to the machine as SEND or RECEIVE.
		if(op == OperationType.SEND) {
			m.sendPacket(p, nextStateId, expectedResponse);
		}
		else if(op == OperationType.RECEIVE) {						
			m.receivePacket(p);
		}
	}

	@Override
	public void start() {
		super.start();
		mLocalHandlerReady.block();
	}

	/**
	 * Run the message loop for this layer's thread.
	 */
	@Override
	public void run(){
		Looper.prepare();
		mLocalHandler = new ProtocolMessageHandler(this);
		mLocalHandlerReady.open();
		Looper.loop();
	}
	
	private enum OperationType { SEND, RECEIVE }
	
	/**
	 * Class that we use to hold un-processed packets while we're already talking over air to a specific device.
	 * Since we can generate new packets in asynchronous calls to the service layer, we want to cache them so
	 * they can be processed once the current transaction terminates.
	 *
	 * The SEND operation means that packet is a new transaction to send to id,
	 * the RECEIVE operation means that packet is a received transaction from id.
	 */
	private class NewTransaction {
		OperationType operation;
		int id;
		Packet packet;
		int nextStateId;
		int expectedResponse;
		
		public NewTransaction(final OperationType operation, final int id, final Packet packet,
				final int nextStateId, final int expectedResponse) {
			this.operation = operation;
			this.id = id;
			this.packet = packet;
			this.nextStateId = nextStateId;
			this.expectedResponse = expectedResponse;
		}
	}
}
