package com.welrarel.transport;

import com.welrarel.config.AppSettings;
import com.welrarel.net2.IdGenerator;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Sends each packet through a UDP socket or, depending on the protocol setting, through the tunnel
 * pool, HTTPS or WebSocket transport. Each socket gets its own ReceiveTask, which passes incoming
 * datagrams to the listener.
 */
public final class UdpTransport extends SocketTransport {

  byte empty[] =
		  {};
  
  final String probes[] = { 
		  "38f42943b889c10bd00000000000",
		  "28f42943b889c10bd001000000008c61d74aa5fd82b8",
		  "20f42943b889c10bd00000000001160301009f0100009b0303fc30a54e7d21ee31d70fbd04a81ec7e9be6d80164df7516e96462f141fe9d73e000026c030c02cc028c024c014c00a009f006b0039c02fc02bc027c023c013c009009e0067003300ff0100004c000b000403000102000a001c001a00170019001c001b0018001a0016000e000d000b000c0009000a000d0020001e060106020603050105020503040104020403030103020303020102020203",
		  "28f42943b889c10bd001000000018c61d74aa5fd82b8",
		  "28f42943b889c10bd001000000018c61d74aa5fd82b8",
		  "20f42943b889c10bd0010000001a8c61d74aa5fd82b80000000216030100861000008200802c78f99774ff0ee5e62eee19bc4d2668638433c78d1f021ac1cc59f52d32de76c991e6624fc10a07923f0cc79b51e36291d1aed6b44c86cc0d2c59ebf22a882d164aaf881862d1858da219da79ed107a70f4fedf28c77b2ae8a1828eff5c4781695eea428b325321d6ee8bcec30ac0490d61883905e4ad67bf7b91197c85bcc7140301000101160301003061da84500a785496f1bdbb17dfd43b6c867eb5197450c4a6ffba794cabfbb500d785d470620b553e32c4516fef607424",
		  "20f42943b889c10bd0010000001b8c61d74aa5fd82b8000000031703010020af10c1e3be048fa381a4f09ef1d28f21d20e78e033ba294216deddeb46cdb15217030101b080400ace558995af316f51e7054189aa4bb56048b4716a694b070b3977196a7417e808d6a3124febe450bb8e3ad69426ed532d5e45b1413ab58f3945d69fd98d2262dea9bab3f54a30371104d0fc144a6c60720081f7727d77ebf58731d3393deb0389111b2d8ff0eeb23bdd808c75c9832515ac4e177f78328bf081eb8dcf0f85abc4a49471a2f04d2b0256785aa0c8bbdc2aa88e12e4ef4ab5e0467ae5430493f28080ff6b49d36b7c3b43f917f455aef7e4dd7dd686c5ca88dc92b6a95ae1872e7a97d15ab0d083e9f50308f95e6f3e0f04b040c4ead5a66fec2452a71c19e13bfed2c0b695d263dce3e343e167caedbecfb2b236fee59b525d72acab7873b5b61a33db889e91fdb8ab0249cc5df429448bc1f41983f92589f477083cda3dfc87f513fa6a677ec358eb7a228b32dc3129e12bfbabb6cee09c4acd0e4223c57248d49b5527b977946125877b53eeb624f52c6976a64d0417c5908207b6c7793073f68b0902dcd250dec1fd1f6b4025bf032a6d93b93d4b4958028e75f4d0735240a9a654b50dd3a87831712b9dbf4ab7ca52a65a6aa2a34879c1a8a984f2db06e00a29a7d725b894dccff8d8ff3b95",
		  "28f42943b889c10bd0010000001c8c61d74aa5fd82b8",
		  "28f42943b889c10bd0010000001e8c61d74aa5fd82b8",
		  "20f42943b889c10bd0000000000417030100208aae711686ad9c067084d992a5a8a74d77fdb61d1a62d34cb2044d8bd110ae1517030100304abe6fe7a4c9dc54358997aee3289dea5f36b0cf8c503151b43b75409d11524f6db70e55069176c575a827be774582aa",
		  "28f42943b889c10bd0010000001f8c61d74aa5fd82b8",
		  "28f42943b889c10bd0010000001f8c61d74aa5fd82b8",
  };
  int mtu = 509;
  int baseIndex = 0;
  
  private DatagramSocket[] sockets = new DatagramSocket[32];
  private TunnelPool tunnelPool;
  private HttpsTransport httpsTransport;
  private final String remoteHost;
  private WebSocketTransport webSocketTransport;
  
  public UdpTransport(PacketListener listener, 
		  int sessionId, int conversationId, int keepAliveTimeout,
          String remoteHost, DatagramSocket socket) {
    super(listener, sessionId, conversationId, keepAliveTimeout);

    for (int i = 0; i < 32; ++i) {
      sockets[i] = null;
    }
  
    this.remoteHost = remoteHost;
    this.nextSocket = 0;
    
    // sequence[0] later becomes the destination port on every send and the port handed to the
    // other transports, so the proxyPort setting is the remote port.
    this.sequence[0] = AppSettings.getInstance().proxyPort;
    sockets[nextSocket] = socket;
    // The receive task starts before any protocol transport is created, so datagrams on the passed
    // socket reach the listener whatever the protocol.
    tasks[nextSocket] = executor.submit(new ReceiveTask(sockets[nextSocket]));
    
    if (AppSettings.getInstance().getProtocol() == 4) {
    	tunnelPool = new TunnelPool();
    	tunnelPool.listener = forward();
    	tunnelPool.start();
    } else if (AppSettings.getInstance().getProtocol() == 2) {
		httpsTransport = new HttpsTransport();
    } else if (AppSettings.getInstance().getProtocol() >= 14 && 
    		   AppSettings.getInstance().getProtocol() <= 15) {
		webSocketTransport = new WebSocketTransport();
		webSocketTransport.listener = forward();
		
		// This must follow the WebSocket creation above, because deliver sends nothing while
		// webSocketTransport is null.
		if (AppSettings.getInstance().getProtocol() == 15) {
			// The same handshake is delivered twice
	        byte[] handshakePacket = IdGenerator.createPacket(AppSettings.getInstance().getUdpHeaderFixed());
	        deliver(new DatagramPacket(handshakePacket, handshakePacket.length));
	        deliver(new DatagramPacket(handshakePacket, handshakePacket.length));
		}
	}
  }
  
  /**
   * Encodes the packet for remoteHost and port sequence[0] and sends it only over the WebSocket. A
   * failed send is printed and the packet is lost.
   */
  private void deliver(DatagramPacket dpkt) {
	  byte[] data = IdGenerator.encode(dpkt, remoteHost, sequence[0], conversationId, sessionId);
	  if (webSocketTransport != null) {
		  try {
			  webSocketTransport.send(data);
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	  }
  }
  
  @Override
  public final void close() {
	  // At most one of these transports exists for a given protocol, hence the null checks. They
	  // are stopped before the base class closes.
	  if (tunnelPool != null) {
		  tunnelPool.stop();
	  }
	  
	  if (httpsTransport != null) {
		httpsTransport.close();
	  }
	  
	  if (webSocketTransport != null) {
		  webSocketTransport.close();
	  }
	  super.close();
  }
  
  @Override  
  protected final void openSocket(int socketIndex, String hostname) {
    // Replaces the socket in this slot with a new one on an ephemeral local port. If creation
    // fails the slot stays null, and the new ReceiveTask's loop ends at once.
    if (sockets[socketIndex] != null && !sockets[socketIndex].isClosed()) {
      sockets[socketIndex].close();
      sockets[socketIndex] = null;
    }
    if(tasks[socketIndex] != null && !tasks[socketIndex].isCancelled()) {
    	tasks[socketIndex].cancel(true);
    }
    try {
      sockets[socketIndex] = new DatagramSocket();
    } catch (Exception e) {
      e.printStackTrace();
    }
    tasks[socketIndex] = executor.submit(new ReceiveTask(sockets[socketIndex]));
  }
  
  @Override  
  public final void sendPacket(DatagramPacket dpkt, int type) {
	  
    // This overwrites the caller's packet data, port and address. If the host lookup fails, the
    // packet keeps its previous address.
    byte[] data = IdGenerator.encode(AppSettings.getInstance().getProxyServerKey(), dpkt.getData(), dpkt.getLength(), conversationId, sessionId);
    dpkt.setData(data);
    dpkt.setPort(sequence[0]);
    try {
      dpkt.setAddress(InetAddress.getByName(remoteHost));
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    // This counts every call, including packets diverted to another transport or whose send
    // failed.
    this.sendCount++;
    
    // Type 145 may go over HTTPS (2), the tunnel pool (4) or the WebSocket (14, 15). Other types
    // leave UDP only for protocol 4.
    if (type == 145) {
    	if (AppSettings.getInstance().getProtocol() == 2) {
			httpsTransport.send(remoteHost, sequence[0], data);
			return;
    	} else if (AppSettings.getInstance().getProtocol() == 4) {
			tunnelPool.send(remoteHost, sequence[0], data);
            return;
    	} else if(AppSettings.getInstance().getProtocol() == 14 || 
            	AppSettings.getInstance().getProtocol() == 15) {
	    	try {
	    		 webSocketTransport.send(data);
	    		 return;
	    	} catch (IOException e) {
	    		 e.printStackTrace();
	    		 return;
	    	}
    	}
    	
    	try {
    		sockets[nextSocket].send(dpkt);
    	} catch (IOException e1) {
    		e1.printStackTrace();
    	}
    } else {
	    if (AppSettings.getInstance().getProtocol() == 4) {
			tunnelPool.send(remoteHost, sequence[0], data);
	        return;
	    }
	    try {
	    	sockets[nextSocket].send(dpkt);
	    } catch (Exception e1) {
	        	e1.printStackTrace();
	    }
    }
	      
  }
  
  public final class ReceiveTask implements Runnable {
    private DatagramSocket socket;
    private int receivedCount = 0;

    public ReceiveTask(DatagramSocket socket) {
      this.socket = socket;
    }

    @Override
    public final void run() {
    	// One buffer is reused for every receive, so a packet's data is overwritten by the next
    	// datagram. The listener must copy it if it keeps it past onPacket. Datagrams longer than
    	// 4096 bytes are truncated.
    	byte buffer[] = new byte[4096];
    	while (socket != null && !socket.isClosed()) {
    		DatagramPacket dpkt = new DatagramPacket(buffer, buffer.length);
    		// Receive errors are ignored. The loop ends only when the socket is closed.
    		try {
    			socket.receive(dpkt);
    			receivedCount++;
    			if (listener != null) {
    				listener.onPacket(dpkt);
    			}
    		} catch (Exception e) {
    		}
    	}
    }
  }
}
