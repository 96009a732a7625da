/*
 * Maps the msgsrv root element onto fields by JAXB field access, so child elements such as host or
 * port bind by field name without setters, and app elements inside an apps wrapper fill the list.
 * Only encPwd has a setter, and it also derives pwd.
 */
package nnk.msgsrv.server.conf;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import nnk.msgsrv.server.AppBean;
import nnk.msgsrv.server.YhbfUtil;

/**
 * msgsrv.xml 的配置
 *
 */
@XmlRootElement(name = "msgsrv")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfBean {
	private String host;
	private int port;
	private String appName;
	private String user;
	private String pwd;
	//加密的密码，没有pwd时由yhbf解密
	private String encPwd;
	private boolean debug;
	//毫秒
	private long selectorTimeout;
	private long linkTime;
	private long pulseTime;
	/**
	 * Without an apps element the list stays null, which toString checks for.
	 */
	@XmlElementWrapper(name = "apps")
	@XmlElement(name = "app")
	private List<AppBean> apps;

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getAppName() {
		return appName;
	}

	public String getUser() {
		return user;
	}

	public String getPwd() {
		return pwd;
	}

	public String getEncPwd() {
		return encPwd;
	}

	/**
	 * pwd is overwritten with what yhbf_shell prints for decrypting the value, whatever pwd held
	 * before.
	 */
	public void setEncPwd(String encPwd) {
		this.encPwd = encPwd;
		this.pwd = YhbfUtil.yhbf_shell("decrypt", encPwd, null);
	}

	public boolean isDebug() {
		return debug;
	}

	public long getSelectorTimeout() {
		return selectorTimeout;
	}

	public long getLinkTime() {
		return linkTime;
	}

	public long getPulseTime() {
		return pulseTime;
	}

	public List<AppBean> getApps() {
		return apps;
	}

	/**
	 * Leaves out pwd and encPwd; with no apps list the text ends in 'apps=]'.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("ConfBean[host=" + host + ", port=" + port + ", appName=" + appName
				+ ", user=" + user + ", debug=" + debug + ", selectorTimeout=" + selectorTimeout + ", linkTime="
				+ linkTime + ", pulseTime=" + pulseTime + ", apps=");
		if (apps != null) {
			for (AppBean app : apps) {
				sb.append("[name=" + app.getName() + ", cmd=" + app.getCmd() + ", class=" + app.getClazz()
						+ ", method=" + app.getMethod() + "]");
			}
		}
		return sb.append("]").toString();
	}
}
