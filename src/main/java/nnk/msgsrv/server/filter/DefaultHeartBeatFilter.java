/*
 * Keeps a connection alive and hides heartbeat traffic. The constructor starts a daemon timer that
 * sends a pulse line through the connector at a fixed interval while it is connected. The filter
 * method drops incoming "Pulse" messages so later filters never see them.
 */
package nnk.msgsrv.server.filter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import nnk.msgsrv.server.Connector;
import nnk.msgsrv.server.Request;

import org.apache.log4j.Logger;

public class DefaultHeartBeatFilter implements HeartBeat,Filter { 
	private static Logger log = Logger.getLogger(DefaultHeartBeatFilter.class);
	private Connector connector ;
	
	/**
	 * For an app name "A", this builds "A Pulse " followed by a 14-digit timestamp, with year
	 * first and down to the second.
	 */
	public String  beat(){
		SimpleDateFormat  df =    new SimpleDateFormat ("yyyyMMddHHmmss");  
	    String  nowTime = df.format(new Date());  
		return connector.getMyAppName() + " "  + "Pulse"   +  " " +  nowTime ;
	}
	
	public DefaultHeartBeatFilter(Connector  connector){
		this.connector = connector;
		// The first pulse waits one full period, and the period is then reused. Timer.schedule
		// takes milliseconds and throws if the period is not positive.
		new Timer("PULSE_THREAD",true).schedule(new TimerTask(){
			public void run(){
				if(connector.isConnected()){
					connector.send(beat());
				}
			}
		},connector.getConf().getPulseTime(),connector.getConf().getPulseTime());
		
		 
	}

	@Override
	public Request filterMsg(Request request) {
		// Returning null drops the message, following the Filter contract.
		if(request.getCmdName().equals("Pulse")){
			log.debug("收到服务器的心跳" + request.toString());
			return null;
		}else{
			return request;
		}
	}

	

}
