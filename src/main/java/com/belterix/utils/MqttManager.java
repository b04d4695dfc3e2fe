/*
 * Keeps one process-wide MQTT client connected to BROKER and publishes UTF-8 text messages through
 * it. Creating the singleton sets up file persistence and connects via init; sendMessage publishes
 * directly when connected and otherwise goes through reconnect, which reconnects with init and
 * calls sendMessage again. Because client is static and init is synchronized, all callers share
 * one connection.
 */
package com.belterix.utils;

import java.nio.charset.Charset;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * MQTT消息推送功能类
 */
public class MqttManager {

	/**
	 * @Fields 单例
	 */
	private static MqttManager mqttManager;
	/**
	 * @Fields 客户端
	 */
	private static MqttClient client;
	/**
	 * @Fields borker地址
	 */
	public static String BROKER = "tcp://localhost:1883";
	/**
	 * @Fields 用户名
	 */
	private final String username = "sys";
	/**
	 * @Fields 用户密码
	 */
	private final String password = "YOUR_MQTT_PASSWORD";
	/**
	 * @Fields 客户端ID
	 */
	private final String clientId = "server";
	/**
	 * @Fields 持久器
	 */
	private MqttDefaultFilePersistence persistence;
	
	private MqttManager(){
		persistence=new MqttDefaultFilePersistence();
		// A failed connection here is only printed, so getInstance still returns an instance and
		// later sends retry through reconnect.
		init();
	}

	/**
	 * 单例
	 * @return
	 */
	public static synchronized MqttManager getInstance(){
		if(mqttManager==null){
			mqttManager=new MqttManager();
		}
		return mqttManager;
	}
	
	/**
	 * 未连接则连接
	 * @return 是否连接成功
	 */
	private synchronized boolean init(){
		try {
			if(client==null){
				// BROKER is read only here, so changing it takes effect only before the first
				// client is created.
				client=new MqttClient(BROKER, clientId,persistence);
			}
			if(!client.isConnected()){
	    		MqttConnectOptions options = new MqttConnectOptions();
	    		options.setUserName(username);
	            options.setPassword(password.toCharArray());
	            options.setKeepAliveInterval(60);
	            // Clean session means the broker keeps no subscriptions or queued messages for
	            // this client ID between connections; keep-alive is 60 s and connect timeout 10 s.
	            options.setCleanSession(true);
	            options.setConnectionTimeout(10);
	            client.connect(options);
			}
            return true;
		} catch (MqttException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 发送消息
	 * @throws MqttException 
	 * @throws MqttPersistenceException 
	 */
	public void sendMessage(String topic, int qos, String msg) throws MqttPersistenceException, MqttException{
		MqttMessage message = new MqttMessage();
		message.setQos(qos);
		// Retained, so the broker stores the latest message per topic and delivers it to new
		// subscribers.
		message.setRetained(true);
		message.setPayload(msg.getBytes(Charset.forName("utf-8")));
		
		if(client.isConnected()){
			client.publish(topic, message);
		}else if(!reconnect(topic,qos,msg)){
			// Thrown only when reconnect could not resend the message.
			throw new MqttException(500);
		}
	}
	
	/**
	 * 重试连接
	 * @return 是否已重新发送
	 */
	public boolean reconnect(final String topic, final int qos, final String msg) {
		// resend only once connected, so an unreachable broker does not recurse endlessly
		if(init()){
			try {
				sendMessage(topic, qos, msg);
				return true;
			} catch (MqttPersistenceException e) {
				e.printStackTrace();
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
