/*
 * Loads the server configuration by reading an XML file into a ConfBean with JAXB. The no-argument
 * form derives a default path and delegates to the path form. The main method prints two loaded
 * configurations for a manual check.
 */
package nnk.msgsrv.server.conf;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class XmlConfLoader  implements  ConfLoader {
	 

	public ConfBean loadConf(){
		// The default file is msgsrv.xml in the directory that the classpath root resolves to, so
		// this works only when that root is a file-system directory.
		return this.loadConf(XmlConfLoader.class.getResource("/").getPath()  + "/msgsrv.xml");
	}

	public ConfBean loadConf(String path){
		try {
			JAXBContext context = JAXBContext.newInstance(ConfBean.class);
			Unmarshaller um = context.createUnmarshaller();
			// The ConfBean class's JAXB annotations decide which XML elements fill which fields.
			ConfBean conf = (ConfBean)um.unmarshal(new File(path));
			if(conf.getPwd() ==null  &&  conf.getEncPwd() != null ){
				conf.setEncPwd(conf.getEncPwd());
			}
		
			return conf;
		} catch (JAXBException e) {
			 
			// JAXB failures are rethrown unchecked, so callers need no try block but will see a
			// RuntimeException if the file is missing or malformed.
			throw new RuntimeException(e);
		}
	 
	}
	
	public static void main(String [] args ){
		System.out.println(new XmlConfLoader().loadConf());
		System.out.println(new XmlConfLoader().loadConf(XmlConfLoader.class.getResource("/").getPath() + "msgsrv-session.xml"));
	}
	
}
