package com.welrarel.transport;

import com.welrarel.config.AppSettings;
import com.welrarel.net2.IdGenerator;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Carries packets over up to maxSockets TLS sockets, using a two-byte length prefix per frame.
 * Depending on the protocol it uses the tunnel pool (6), HTTPS (5) or WebSocket (12 and above)
 * instead.
 */
public final class TlsTransport extends SocketTransport {
  
  private Socket[] sockets;
  private int socketCount = 0;
  private int maxSockets = 5;
  private int maxPacketsPerSocket = 40;
  private String remoteHost;
  private TunnelPool tunnelPool;
  private HttpsTransport httpsTransport;
  private WebSocketTransport webSocketTransport;
  
  public TlsTransport(PacketListener listener,
		  int sessionId, int conversationId, int keepAliveTimeout,
          String remoteHost, Socket socket) {
    super(listener, sessionId, conversationId, keepAliveTimeout);

    this.remoteHost = remoteHost;
    
    // A non-numeric setting throws from the constructor. maxSockets must be at least 1, because
    // slot 0 may be written and sendPacket takes a modulo by it.
    maxSockets = Integer.parseInt(AppSettings.getInstance().prefs.getString("max_tls_socket", "1"));
    // With the default of 0, sendCount is never reset, so nextSocket advances only on the first
    // send. With 40 and 5 sockets, packets 1-40 use slot 0, packets 41-80 use slot 1, and so on.
    maxPacketsPerSocket = Integer.parseInt(AppSettings.getInstance().prefs.getString("max_tls_packet_per_socket", "0"));        
    
    this.sockets = new Socket[maxSockets];
    
    int startIndex = 0;
    // A closed or null socket is not stored, so the loop below opens slot 0 too.
    if (socket != null && !socket.isClosed()) {
      sockets[0] = socket;
      tasks[0] = executor.submit(new SocketReader(sockets[0]));
      startIndex = 1;
    }
    // Starts at -1 so the first send's increment selects slot 0.
    this.nextSocket = -1;
    // The non-socket protocols return here, so no TLS sockets are opened beyond the passed one.
    if (AppSettings.getInstance().getProtocol() == 6) {
    	tunnelPool = new TunnelPool();
    	tunnelPool.listener = forward();
    	sequence[0] = AppSettings.getInstance().proxyPort;
    	tunnelPool.start();
    	return;
    } else if (AppSettings.getInstance().getProtocol() == 5) {
    	httpsTransport = new HttpsTransport();
    	return;
    } else if (AppSettings.getInstance().getProtocol() >= 12) {
    	webSocketTransport = new WebSocketTransport();
    	webSocketTransport.listener = forward();
    	return;
    }
    for (int i = startIndex; i < maxSockets; ++i) {
      openSocket(i, remoteHost);
    }
        
  }
  @Override
  public final void close() {
    super.close();
    // Tasks are cancelled only for slots that still hold a socket.
    for (int i = 0; i < maxSockets; ++i) {
      if (sockets[i] != null) {
        try {
          sockets[i].close();
          sockets[i] = null;
        } catch (IOException e) {
          // ignore
        }
        try {
        	if(tasks[i] != null) {
        		tasks[i].cancel(true);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
      }
    }
    if (tunnelPool != null) {
    	tunnelPool.stop();
    }
    
    if(httpsTransport != null) {
    	 httpsTransport.close();
    }
    
    if(webSocketTransport != null) {
    	webSocketTransport.close();
    }
  }
  
  /**
   * Buffer and Socket read operation.
   *
   * Only one thread does the read per socket.
   */
  private final class SocketReader implements Callable {
    private Socket socket;
    private int localPort;

    public SocketReader(Socket socket) {
      this.socket = socket;
      if (socket != null && !socket.isClosed()) {
        this.localPort = this.socket.getLocalPort();
      }
    }

    private String readLoop()
        throws IOException {
    	byte buffer[] = new byte[4096];
    	DataInputStream input = null;
    	try {
    		input = new DataInputStream(socket.getInputStream());
    	} catch (IOException e1) {
    		e1.printStackTrace();
    		if (socket != null) {
    			socket.close();
    		}
    		return null;
    	}
    	while (socket != null && !socket.isClosed()) {
    		try {
    			input.readFully(buffer, 0, 2);
    			// Unsigned big-endian length, 0 to 65535. For example, bytes 0x01 0x2C give 300.
    			// Zero-length frames are skipped. The buffer grows to fit and keeps that size.
    			int length = (0x00ff & buffer[0]) * 256 + (0x00ff & buffer[1]);
    			if (length > 0) {
    				if (length > buffer.length) {
    					buffer = new byte[length];
    				}
    				input.readFully(buffer, 0, length);
    				if (listener != null) {
    					// Each packet gets its own copy, because the buffer is reused for the next
    					// frame.
    					DatagramPacket dpkt = new DatagramPacket(Arrays.copyOfRange(buffer, 0, length), length);
    					listener.onPacket(dpkt);
    				}
    			}
    		} catch (IOException e) {
    			// the end of the stream, a reset or a read cut off mid-frame: the stream is done
    			break;
    		} catch (Exception e) {
    			if (socket != null && !socket.isClosed()) {
    				continue;
    			}
    		}
    	}
    	
    	if (socket != null) {
    		socket.close();
    	}
    	return null;
    }
    
    @Override
    public final Object call() throws IOException {
    	return readLoop();
    }
  }

  @Override  
  protected final void openSocket(int socketIndex, String hostname) {
    try {
      if (sockets[socketIndex] != null) {
        try {
          sockets[socketIndex].close();
          sockets[socketIndex] = null;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if(tasks[socketIndex] != null) {
    	  try {
    		  tasks[socketIndex].cancel(true);
    	  } catch (Exception e) {
    		  e.printStackTrace();
    	  }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      // On failure the slot may stay null, and sends aimed at it are skipped.
      sockets[socketIndex] = new TlsSocketFactory().createSocket(hostname, AppSettings.getInstance().getTlsPort());
      sockets[socketIndex].setKeepAlive(true);
      sockets[socketIndex].setTcpNoDelay(true);
      if(sockets[socketIndex] != null) {
    	  tasks[socketIndex] = executor.submit(new SocketReader(sockets[socketIndex]));
      }
    } catch (Exception e) {
    }
  }

  @Override    
  public final void sendPacket(DatagramPacket dpkt, int type) {
	  if (AppSettings.getInstance().getProtocol() == 6) {
		  // This XORs bytes 0 and 1 of the caller's array in place, using bytes 5 and 7 from the
		  // end of the whole backing array. The array must have at least 7 bytes and the packet at
		  // least 4. The header holds the high and low bytes of each id, XORed with payload bytes
		  // 0-3. For example, conversationId 300 gives 1 and 44. Ids above 65535 do not fit.
		  byte[] buffer = new byte[dpkt.getLength() + 4];
		  byte[] data = dpkt.getData();
		  data[0] ^= data[data.length - 5];
		  data[1] ^= data[data.length - 7];
		  System.arraycopy(dpkt.getData(), 0, buffer, 4, dpkt.getLength());
		  buffer[0] = (byte) ((conversationId / 256) ^ buffer[4]);
		  buffer[1] = (byte) ((conversationId % 256) ^ buffer[5]);
		  buffer[2] = (byte) ((sessionId / 256) ^ buffer[6]);
		  buffer[3] = (byte) ((sessionId % 256) ^ buffer[7]);
		  tunnelPool.send(remoteHost, sequence[0], buffer);
		  return;
	  } else if (AppSettings.getInstance().getProtocol() == 5 && type == 145) {
		  byte[] buffer = new byte[dpkt.getLength() + 4];
		  byte[] data = dpkt.getData();
		  data[0] ^= data[data.length - 5];
		  data[1] ^= data[data.length - 7];
		  System.arraycopy(dpkt.getData(), 0, buffer, 4, dpkt.getLength());
		  buffer[0] = (byte) ((conversationId / 256) ^ buffer[4]);
		  buffer[1] = (byte) ((conversationId % 256) ^ buffer[5]);
		  buffer[2] = (byte) ((sessionId / 256) ^ buffer[6]);
		  buffer[3] = (byte) ((sessionId % 256) ^ buffer[7]);
		  dpkt.setData(buffer);
		  dpkt.setPort(sequence[0]);
		  try {
			  dpkt.setAddress(InetAddress.getByName(remoteHost));
		  } catch (UnknownHostException e) {
			  e.printStackTrace();
		  }
			    
		  httpsTransport.send(remoteHost, sequence[0], buffer);
		  return;
	  } else if(AppSettings.getInstance().getProtocol() >= 12) {
		  byte[] data = IdGenerator.encode(dpkt, remoteHost, sequence[0], conversationId, sessionId);
		  if (webSocketTransport != null) {
			  try {
				  webSocketTransport.send(data);
			  } catch (IOException e) {
				  e.printStackTrace();
			  }
		  }
		  return;
	  }
	  byte[] data = IdGenerator.encode(AppSettings.getInstance().getProxyServerKey(), dpkt.getData(), dpkt.getLength(), conversationId, sessionId);
	  // This framing matches readLoop: a big-endian length followed by the payload. A 300-byte
	  // payload gets 0x01 0x2C.
	  byte[] sslLengthAndPayload = new byte[data.length + 2];
	  sslLengthAndPayload[0] = (byte) (data.length / 256);
	  sslLengthAndPayload[1] = (byte) (data.length % 256);
	  System.arraycopy(data, 0, sslLengthAndPayload, 2, data.length);
    
	  if (sendCount == 0) {
		  //Get sequentially available socket
		  nextSocket = (nextSocket + 1) % maxSockets;
	  }
	  final Socket sock = sockets[nextSocket];
	  // When the chosen socket is not connected, the packet is dropped but still counted toward
	  // rotation.
	  if (sock != null && !sock.isClosed() && sock.isConnected()) {
		  try {
			  OutputStream output = sock.getOutputStream();
			  output.write(sslLengthAndPayload, 0, sslLengthAndPayload.length);
			  output.flush();
		  } catch (Exception e1) {
			  e1.printStackTrace();
		  }
	  }
	  this.sendCount++;
	  if (maxPacketsPerSocket > 0 && sendCount >= maxPacketsPerSocket) {
		  sendCount = 0;
	  }
  }
}
