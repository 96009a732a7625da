/*
 * Keeps one non-blocking socket connection to a message server and runs a selector loop (run) that
 * reads newline-terminated text commands, splits each into app name, command and content, passes
 * it through the filter chain and invokes a configured handler method by reflection on a shared
 * thread pool. Other threads queue outgoing lines with send or sendLogincmd; these queue an
 * interest set and wake the selector, and run applies it on its own thread before selecting.
 * Writes drain the login queue until setMyAppName receives a non-null name, and the command queue
 * after that. End of stream or an I/O error makes the loop reconnect through reLinkMsgSrv, which
 * clears the app name so sending goes back to the login queue. closeConn sets closed, which ends
 * both the read loop and reconnect attempts.
 */
package nnk.msgsrv.server;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nnk.msgsrv.server.conf.ConfBean;
import nnk.msgsrv.server.conf.XmlConfLoader;
import nnk.msgsrv.server.filter.Filter;
import nnk.msgsrv.server.filter.FilterChain;

import org.apache.log4j.Logger;

/**
 * 长连接接收信息，会自动调用后面的过滤器
 * 
 *
 */ 
public class Connector implements Runnable {
	/**
	 * Named after the configured app name plus ".longConnector"; each constructor sets it before
	 * init runs.
	 */
	public Logger log = null;
	//数据包大小
	private final int BUFF_SIZE = 2048;
	//监听多路复用
	private Selector selector = null;
	//过滤链
	private FilterChain filterChain = null;
	//发送数据队列
	private ConcurrentLinkedQueue<String> sendQueue;
	/**
	 * Only one of these two queues is written at a time, whichever sendQueue points to.
	 */
	private ConcurrentLinkedQueue<String> sendLoginQueue = new ConcurrentLinkedQueue<String>();
	private ConcurrentLinkedQueue<String> sendCmdQueue = new ConcurrentLinkedQueue<String>();
	//Socket连接
	private SocketChannel sc = null;
	//当时收到的是半截字符串，会暂时放在这个里面
	private List<byte[]> receivedByte = new ArrayList<byte[]>();
	//已接收到的全部内容的长度
	private int receiveByteSize = 0;
	//缓存收到的内容
	private ByteBuffer readBuffer = ByteBuffer.allocate(BUFF_SIZE);
	//可重用的解码器
	public CharsetDecoder decoder = Charset.defaultCharset().newDecoder();
	//可重用的编码器
	public CharsetEncoder encoder = Charset.defaultCharset().newEncoder();
	//配置类，其中包括服台IP地址，端口以及等待时间等
	private ConfBean conf;
	//应用名
	private String myAppName;
	
	/**
	 * Replaced by conf.isDebug() in init; when true, every received and sent line is logged.
	 */
	private boolean debug = true;
	
	/**
	 * Static, so every Connector instance shares it; requests may be handled concurrently and
	 * finish out of order.
	 */
	private static ExecutorService executorService = Executors.newCachedThreadPool();
	
	/**
	 * Interest sets requested by sender threads; run drains them on the selector thread before
	 * each select.
	 */
	private ConcurrentLinkedQueue<Integer> interestOpsQueue = new ConcurrentLinkedQueue<Integer>();
	
	/**
	 * Volatile so a closeConn call from another thread is seen by the run and reLinkMsgSrv loops.
	 */
	private volatile boolean closed;
	
	public ConfBean getConf() {
		return conf;
	}
	public void setConf(ConfBean conf) {
		this.conf = conf;
	}
	public boolean isConnected() {
		return	sc.isConnected() && sc.isOpen();
	}
	public FilterChain getFilterChain() {
		return filterChain;
	}
	public void setFilterChain(FilterChain filterChain) {
		this.filterChain = filterChain;
	}
	
	/**
	 * init connects at once, so each constructor blocks until the connection is made or refused.
	 */
	public Connector() {
		this.conf = new XmlConfLoader().loadConf();
		log = Logger.getLogger(conf.getAppName() + ".longConnector" );
		init();
	}
	
	public Connector(ConfBean conf) {
		this.conf = conf;
		log = Logger.getLogger(conf.getAppName() + ".longConnector" );
		init();
	}
	
	public Connector(String cfgPath) {
		this.conf = new XmlConfLoader().loadConf(cfgPath);
		log = Logger.getLogger(conf.getAppName() + ".longConnector" );
		init();
	}
	
	/**
	 * @param message
	 */
	public void send(String message) {
		// The line is written only after login has switched sendQueue to this queue; until then it
		// waits here.
		sendCmdQueue.add(message);
		interestOpsQueue.add(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		//防止锁死，唤醒selector
		this.selector.wakeup();
	}
	
	/**
	 * Written while sendQueue still points at the login queue; setMyAppName clears any left over
	 * once login succeeds.
	 */
	public void sendLogincmd(String command) {
		sendLoginQueue.add(command);
		interestOpsQueue.add(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		//防止锁死，唤醒selector
		this.selector.wakeup();
	}
	
	/**
	 * 设置有数据可以读和可以写
	 */
	private void regist() {
		// Runs under loginSuccessLock from setMyAppName; on a closed channel reLinkMsgSrv blocks
		// the caller until it reconnects or the connector is closed.
		try {
			sc.register(this.selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			//防止锁死，唤醒selector
			this.selector.wakeup();
		} catch (ClosedChannelException e) {
			this.log.error(e.getMessage(), e);
			try {
				reLinkMsgSrv();
			} catch (InterruptedException e1) {
				log.error(e1.getMessage(), e1);
			}
		}
	}
	
	/**
	 * The filter chain starts empty, so callers add filters afterwards; if connecting fails,
	 * closeConn sets closed and run exits without looping.
	 */
	private void init() {
		//设置是否DEBUG，如果DEBUG那么会记录接收和发送的数据
		debug = conf.isDebug();
		//第一次发送登陆命令
		sendQueue = sendLoginQueue;
		
		//构造过滤链
		filterChain = new FilterChain();
		
		InetSocketAddress address = new InetSocketAddress(conf.getHost(), conf.getPort());
		try {
			//获取一个监听多路复用
			selector = this.getSelector(address);
		} catch (IOException e) {
			log.error("[" + conf.getAppName()
					+ "]MsgSrv拒绝连接，可能是没有启动",e);
			closeConn();
		}
	}
	
	/**
	 * Assigns sc and selector as well as returning the selector, so getting a new one replaces the
	 * previous connection.
	 */
	protected Selector getSelector(InetSocketAddress address)
			throws IOException {

		// Errors while closing the old channel or selector are ignored so that reconnecting can go
		// on.
		if (sc != null && sc.isOpen()) {
			try {
				sc.close();
			} catch (Exception e) {
			}
		}

		if (selector != null && selector.isOpen()) {
			try {
				selector.close();
			} catch (Exception e) {
			}
		}
		
		sc = SocketChannel.open();
		//获取一个监听多路复用
		selector = Selector.open();
		log.info("[" + conf.getAppName() + "]正在连接到" + conf.getHost() + ":" + conf.getPort());

		//发出与指定host和端口的连接
		sc.connect(address);
		//作为非阻塞
		sc.configureBlocking(false);

        // connect ran while the channel was still blocking, so it has completed or thrown by now;
        // this check covers a pending state anyway.
        if (sc.isConnectionPending()) {
            sc.finishConnect();
        }

        //关闭延迟
		sc.socket().setTcpNoDelay(true);
		
		//设置有数据可以读
		sc.register(this.selector, SelectionKey.OP_READ);
		return selector;
	}
	
	// 后台用途的循环
	public void run() {
		// The label lets the read code restart with the new selector after a reconnect, or leave
		// the loop for good.
		mainLoop:
		while (!closed) {
			try {
				Integer interestOps = null;
				// register on a channel that is already registered replaces its interest set, so
				// the last queued value wins.
				while((interestOps = interestOpsQueue.poll()) != null) {
					sc.register(this.selector, interestOps);
				}
				//等待超时没有就继续循环
				selector.select(conf.getSelectorTimeout());
				//返回可用的事件
				Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
				while (iter.hasNext()) {
					SelectionKey key = iter.next();
					//删除selectionKey
					iter.remove();
					//有数据可以读
					if (key.isReadable()) {
						//每次执行命令，都从这里抛出去
						String oneCommandLine = "";
						//取出可读的channel
						SocketChannel channel = (SocketChannel) key.channel();
						// Holds decoded text of whole lines only; bytes after the last newline
						// stay in receivedByte until a later read completes them.
						String receivedData = "";
						//读一个字节流，如果没有读到任何字节，返回0
						int count = channel.read(readBuffer);
						boolean isLoop = false;
						// Reads until read returns 0 (drained) or -1 (closed by the peer).
						while (true) {
							//连接已关闭
							if (count == -1) {
								// 如果远端服务器关闭连接
								log.error("[" + conf.getAppName() + "]与MsgSrv连接已关闭");
								//关闭渠道
								channel.close();
								//一直等待重连
								isLoop = reLinkMsgSrv();
								//重连成功，回到外层循环
								if(isLoop) {
									continue mainLoop;
								}
								//退出无限循环（连接已被closeConn关闭时）
								break mainLoop;
							//没有可读的数据
							} else if(count == 0){
								// Splits off one line per pass until no newline is left in
								// receivedData.
								do {
									//如果有换行符
									if(receivedData.indexOf('\n') != -1){
										// A limit of 2 keeps all later lines in fields[1]; for "a
										// b c\nd e\n" the passes yield "a b c", then "d e" with ""
										// left over.
										String[] fields = receivedData.split("\n", 2);
										//取出第一个命令
										oneCommandLine = fields[0].trim();
										//保留剩余部分
										receivedData = fields[1];
										oneCommandLine = oneCommandLine.trim();
										if (debug) {
											log.info("R:"+ oneCommandLine);
										}
										//如果输入字符长度不为0
										if (oneCommandLine.length() > 0) {
											//以空格分割，最多分割出3个
											String[] dataArr = oneCommandLine.split("[ ]+", 3);
											// The split allows at most 3 fields: "app cmd k=v x=y"
											// gives "app", "cmd", "k=v x=y"; a single word gives
											// one field, so no Request is built and the line is
											// dropped.
											Request request = null;
											//如果长度是3
											if (dataArr.length == 3) {
												request = new Request(this, dataArr[0], dataArr[1],
														dataArr[2]);
											//长度是2时内容为空
											} else if(dataArr.length == 2){
												request = new Request(this, dataArr[0], dataArr[1],
														"");
											}
											//如果不为空开始处理请求
											if(request != null){
												//用新线程处理
												final Request finalRequest = request;
												// Handler failures are caught here and logged at
												// info level, so they never reach the selector loop.
												executorService.execute(new Runnable() {
													@Override
													public void run() {
														try {
															handleRequest(finalRequest);
														} catch (Exception e) {
															
															log.info("处理线程异常", e);
														}
													}
												});
											}
										}
									//如果没找到换行符，就跳出
									} else {
										break;
									}
								//一直循环，直到没有换行符
								} while (true);
								// Leaves the read loop once the socket is drained; the selector
								// loop then goes on to the write check.
								break;
							}
							//反转缓存
							readBuffer.flip();
							// Copies out only the bytes read this time, up to the limit set by the
							// flip.
							byte[] temp = new byte[readBuffer.limit()];
							readBuffer.get(temp);
							// Scans backwards for the last newline so all complete lines in the
							// chunk are taken together with earlier partial bytes: with "ab" saved
							// and chunk "c\nde", i is 1, the line is "abc\n" and "de" is kept.
							for (int i = temp.length - 1; i >= 0; i--) {
								//如果有换行符，说明是命令的结尾，这时可以把之前的字符串组合起来
								if (temp[i] == '\n') {
									//从之前的包大小，以及当前的包做一个组合
									ByteBuffer lineBuffer = ByteBuffer.allocate(receiveByteSize + i + 1);
									for (byte[] tmp : receivedByte) {
										lineBuffer.put(tmp);
									}
									//存取数据后清空
									receivedByte.clear();
									receiveByteSize = 0;
									//保存到lineBuffer
									lineBuffer.put(temp, 0, i + 1);
									//反转
									lineBuffer.flip();
									byte[] src = new byte[lineBuffer.limit()];
									lineBuffer.get(src);
									//清空
									lineBuffer.clear();
									// Bytes are decoded only up to a newline, so a character split
									// across two reads is decoded whole.
									receivedData = receivedData + new String(src);
									//缓存中的数据完全输出，或者倒数第2位为'\r',直接设置缓存中数据为空
									if (i >= temp.length - 1
											|| (i == temp.length - 2 && temp[i + 1] == '\r')) {
										temp = new byte[0];
									} else {
										//否则重新收集
										byte[] remaining = new byte[temp.length - i - 1];
										ByteBuffer.wrap(temp, i + 1, remaining.length).get(remaining);
										temp = remaining;
									}
									break;
								}
							}
							//暂存未使用的数据
							if (temp.length != 0) {
								// A chunk with no newline is saved whole; receiveByteSize tracks
								// the total so the next lineBuffer can be sized.
								this.receivedByte.add(temp);
								receiveByteSize += temp.length;
							}
							//重置缓存
							readBuffer.clear();
							//继续读
							count = channel.read(readBuffer);
						}
					}
					//如果可写
					if (key.isWritable()) {
						//队列不为空
						while (!sendQueue.isEmpty()) {
							// Each message is encoded in the default charset with "\n" as the line
							// end; write is repeated because a non-blocking write may take only
							// part of the buffer. Afterwards the key goes back to read-only.
							String message = sendQueue.poll();
							try {
								ByteBuffer buffer = encoder.encode(CharBuffer
								.wrap(message.concat("\n")));
								while (buffer.hasRemaining()) {
									sc.write(buffer);
								}
									
								if (debug) {
									log.info("S:" + message);
								}
							} catch (CharacterCodingException e) {
								log.error("编码异常", e);
							} catch (IOException e) {
								log.error("写数据异常，可能该TCP缓冲区已写满", e);
							}
						}
						// changes key to read-only
						sc.register(this.selector, SelectionKey.OP_READ);
					}
				}
			} catch (IOException ioe) {
				// Any IOException from select, read, write or register leads to a reconnect; other
				// exceptions are only logged and the loop goes on.
				try {
					log.error(ioe.getMessage(), ioe);
					reLinkMsgSrv();
				} catch (InterruptedException ie) {
					log.error(ie.getMessage(), ie);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		
		// Reached once closed is set, or when reLinkMsgSrv gives up because the connector was
		// closed.
		log.info("[" + conf.getAppName() + "]与MsgSrv长连接线程被关闭");
	}	

	/**
	 * Filters run in chain order, and any filter returning null stops the request. A request whose
	 * app name is "." is also dropped. Otherwise every configured app whose name and command
	 * match, or are "*", is checked, and the last match in config order is invoked.
	 */
	private void handleRequest(Request request) throws Exception {
		//对这个请求进行过滤处理
		for (Filter filter : getFilterChain().getFilters()) {
			if (request != null) {
				request = filter.filterMsg(request);
			}
		}
		if (request == null || ".".equals(request.getAppName())) {
			return;
		}

		Method method = null;
		AppBean appBean = null;
		Class<?> clazz = null;
		//循环在配置文件里找到用户自行编写的处理命令
		for (AppBean app : getConf().getApps()) {
			// Only the part before the first dot is matched; "dj.5.1" matches an app named "dj".
			String realName = request.getAppName().split("\\.")[0]; 
			//配置文件中的应用名字匹配或者等于*，并且命令也匹配的情况下，执行
			if ((app.getName().equals(realName) || app.getName()
					.equals("*"))
					&& (app.getCmd().equals(request.getCmdName()) || app
							.getCmd().equals("*"))) {
				// A class or method named in the config that cannot be found throws here, and the
				// pool task logs it.
				clazz = Class.forName(app.getClazz());
				appBean = app;
				method = clazz.getMethod(app.getMethod(),Request.class); 
			}
		}
		if (method != null && clazz != null) {
			// The handler object is built once with its no-argument constructor and kept on the
			// AppBean for later requests.
			if(appBean.getInstance() == null) {
				appBean.setInstance(clazz.newInstance());
			}
			
			method.invoke(appBean.getInstance(), request);
		} else {
			log.error("[" + conf.getAppName() + "]指定的app与cmd不存在"
					+ request.toString());
		}
	}
	
	/**
	 * 软件重连
	 */
	private boolean reLinkMsgSrv() throws InterruptedException {
		// Retries until getSelector succeeds, sleeping conf.getLinkTime() ms between tries;
		// returns false only when closed is set. Clearing the app name first sends traffic back to
		// the login queue and makes getMyAppName wait for a new login.
		while (!closed) {
			try {
				this.setMyAppName(null);
				log.info("[" + conf.getAppName() + "]与MsgSrv发起重连");
				InetSocketAddress address = new InetSocketAddress(conf
						.getHost(), conf.getPort());
				this.selector = this.getSelector(address);
				return true;
			} catch (IOException e) {
				log.error("MsgSrv拒绝[" + conf.getAppName() + "]连接，可能是没有启动,"
						+ conf.getLinkTime() + "毫秒后继续发起重连[" + e.getMessage() + "]");
				Thread.sleep(conf.getLinkTime());
			}
		}
		return false;
	}

	/**
	 * closed is set before the channel is closed so the loops stop rather than reconnect, and
	 * waiting getMyAppName callers are woken so they return null at once.
	 */
	public void closeConn() {
		closed = true;
		try {
			if (sc != null) {
				sc.close();
			}
		}
		catch (IOException ex) {
			log.error("[" + conf.getAppName() + "]关闭连接出错",ex);
		}
		
		//唤醒等待登录结果的线程
		synchronized (loginSuccessLock) {
			loginSuccessLock.notifyAll();
        }
	}
	
	private final Object loginSuccessLock = new Object();
	/**
	 * Returns at once if logged in; otherwise waits at most conf.getLinkTime() ms (5000 means up
	 * to 5 s) for setMyAppName or closeConn, and may still return null.
	 */
	public String getMyAppName() {
		synchronized (loginSuccessLock) {
			if (myAppName != null) {
				return myAppName;
			}
			
			try {
				loginSuccessLock.wait(conf.getLinkTime());
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}
			return myAppName;
		}
	}
	/**
	 * A non-null name switches writes to the command queue, drops pending login commands and
	 * registers for writing if commands are waiting; null switches back to the login queue.
	 */
	public void setMyAppName(String myAppName) {
		synchronized(loginSuccessLock) {
			this.myAppName = myAppName;
			loginSuccessLock.notifyAll();
			//如果设置了APP名称就切换到正常发送队列
			if (myAppName != null) {
				log.info("[" + conf.getAppName() + "]登录MsgSrv成功");
				if(debug)
					log.info("[" + conf.getAppName() + "]切换到正常发送队列");
				
				sendQueue = sendCmdQueue;
				sendLoginQueue.clear();
				if(sc != null && sc.isConnected() && !sendQueue.isEmpty()) {
					regist();
				}
			} else {
				sendQueue = sendLoginQueue;
				if(debug)
				log.info("[" + conf.getAppName() + "]切换登录发送队列");
			}
		}
	}

	/**
	 * Invokes a handler method on the AppBean's stored instance in its own thread and logs any
	 * failure, so the instance must already exist.
	 */
	class MsgSrvThread extends Thread {
		Method method = null;

		AppBean appBean = null;

		Request request;

		public MsgSrvThread(Method method, AppBean appBean, Request request) {
			this.method = method;
			this.appBean = appBean;
			this.request = request;
		}

		public void run() {
			try {
				this.method.invoke(appBean.getInstance(), request);
			} catch (Exception e) {
				log.error("[" + conf.getAppName() + "]系统内部异常", e);
			}
		}
	}
	
	/**
	 * Prints how many fields a sample line gives when split with the same pattern and limit the
	 * read loop uses.
	 */
	public static void main(String[] args) {
		System.out.println("dj.5.1._P12253 Pulse 20130810144603".split("[ ]+", 3).length);
	}
}
