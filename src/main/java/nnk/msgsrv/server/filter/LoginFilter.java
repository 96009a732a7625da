/*
 * Drives the login handshake and connection control. It only acts on messages whose app name is
 * ".", and it answers each server step through the connector. It sends the app name after HELO,
 * then the user and a hashed password after AUTH. GRANTED records the assigned name, while BYE,
 * DENY and an APPLICATION error close the connection.
 */
package nnk.msgsrv.server.filter;

import nnk.msgsrv.server.Connector;
import nnk.msgsrv.server.Request;
import nnk.msgsrv.server.Utils;

import org.apache.log4j.Logger;

public class LoginFilter  implements Filter {
	
	private static Logger log = Logger.getLogger(LoginFilter.class);
    
    private Connector  connector = null ;
    
     
    public LoginFilter ( Connector connector){
    	this.connector = connector;
	}  
      

	@Override
	public Request filterMsg(Request request) {
		 // Messages for any other app name pass through untouched.
		 if(request.getAppName().equals(".")  ){
			 // Only BYE is matched without regard to case; the other command names must match
			 // exactly.
			 if(request.getCmdName().toUpperCase().equals("BYE") ){   //关闭连接
					log.info("[" + connector.getConf().getAppName() + "]与服务器断开连接");
					connector.closeConn();
			   }else if(request.getCmdName().equals("HELO")  && request.getContent().startsWith("Wellcome to 007ka MsgSrv")){
				   connector.sendLogincmd( ". AppName "  + connector.getConf().getAppName());
			   }else if(request.getCmdName().equals("AUTH") ){
				   String random = request.getContent();
				   // The password is hashed together with the server's random string, which is the
				   // AUTH content, so each login answer is different.
				   String send = ". User " +  connector.getConf().getUser() + " "   + Utils.encryptMD5(connector.getConf().getPwd() + random);
				   connector.sendLogincmd(send);
			   }else if(request.getCmdName().equals("ACCESS") && request.getContent().startsWith("GRANTED")){
				   // With content "GRANTED  myApp", splitting on runs of spaces into two parts
				   // gives "myApp".
				   connector.setMyAppName(request.getContent().split(" +",2)[1]);
			   }else if(request.getCmdName().equals("ACCESS") && request.getContent().equals("DENY")){
				   log.error("MsgSrv拒绝[" + connector.getConf().getAppName()  + "]连接，可能是受限制或连接数已达到上限:"  + request.toString());
				   connector.closeConn();
			   }else if(request.getCmdName().equals("ERROR") && request.getContent().startsWith("APPLICATION") ) {
				   log.error("[" + connector.getConf().getAppName()  + "]所请求的服务没有启动:" + request.toString() );
				   connector.closeConn();
			   }else{
				   log.error("[" + connector.getConf().getAppName()  + "]输入信息有误："   + request.toString() );
			   }
		 }
		 
		 
		// Control messages are also returned, so filters later in the chain still receive them.
		return request;
	}
     
}
