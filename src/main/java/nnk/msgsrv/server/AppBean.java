/*
 * Binds one app entry of the settings XML by JAXB field access, taking name, cmd, class and method
 * from its attributes; JAXB skips instance, which is filled later through setInstance.
 */
package nnk.msgsrv.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * 配置文件中的一个处理类：&lt;app name="应用名" cmd="命令" class="处理类" method="处理方法"/&gt;
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AppBean {
	@XmlAttribute
	private String name;
	@XmlAttribute
	private String cmd;
	/**
	 * The attribute is named class, a Java keyword, so it lands in clazz.
	 */
	@XmlAttribute(name = "class")
	private String clazz;
	@XmlAttribute
	private String method;
	//处理类的实例，第一次处理请求时创建
	@XmlTransient
	private Object instance;

	public String getName() {
		return name;
	}

	public String getCmd() {
		return cmd;
	}

	public String getClazz() {
		return clazz;
	}

	public String getMethod() {
		return method;
	}

	public Object getInstance() {
		return instance;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
	}
}
