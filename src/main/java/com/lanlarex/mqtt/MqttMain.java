/*
 * Connects the unit's IO, registry and expansion modules to an MQTT broker through one MqttClient.
 * init loads Config, starts the message pump, builds the client, gives it to the input and relay
 * reporters fed by IO log monitors, wires registry, pump and client listeners, and then starts the
 * client. run depends on that client and connects it. The client callbacks set the connect
 * options, publish retained status and subscribe under the serial number, hostname and device
 * groups. run then loops, finding new modules and having each report once the broker accepts,
 * forced on the first pass after connectionAccepted sets _force.
 */
package com.lanlarex.mqtt;

import com.lanlarex.mqtt.externalmodules.MqttEnvironSensor;
import com.lanlarex.mqtt.externalmodules.MqttFourTwentyInputs;
import com.lanlarex.mqtt.externalmodules.MqttFourTwentyOutputs;
import com.lanlarex.mqtt.externalmodules.MqttTempProbe;
import com.lanlarex.mqtt.externalmodules.MqttTenVoltInputs;
import com.lanlarex.mqtt.externalmodules.MqttTenVoltOutputs;
import com.lanlarex.mqtt.listeners.ConnectionAcceptedEventObject;
import com.lanlarex.mqtt.listeners.MqttClientListener;
import com.lanlarex.mqtt.listeners.SubscriptionListener;
import com.lanlarex.mqtt.listeners.UnhandledSubscriptionListener;
import com.lanlarex.mqtt.messagehandlers.ConfigUpdatedEventHandler;
import com.lanlarex.mqtt.messagehandlers.ConnectEventHandler;
import com.lanlarex.mqtt.messagehandlers.DisconnectEventHandler;
import com.lanlarex.mqtt.messagehandlers.GetStatusEventHandler;
import com.lanlarex.mqtt.messagehandlers.PublishEventHandler;
import com.lanlarex.mqtt.messagehandlers.SubscribeEventHandler;
import com.lanlarex.mqtt.protocol.ConnectOptions;
import com.lanlarex.mqtt.protocol.MqttClient;
import com.lanlarex.mqtt.protocol.incomingpackets.ConnAckPacket;
import com.lanlarex.mqtt.protocol.incomingpackets.ConnAckReturnCodes;
import com.lanlarex.mqtt.protocol.outgoingpackets.SubscribeOptions;
import com.lanlarex.mqtt.protocol.outgoingpackets.SubscribeTopic;
import com.lanlarex.mqtt.protocol.outgoingpackets.UnsubscribeOptions;
import com.lanlarex.registry.RegistryListener;
import com.lanlarex.registry.RegistryUpdateHandler;
import com.dallelor.janoslib.externalio.ExternalModule;
import com.dallelor.janoslib.externalio.Type28;
import com.dallelor.janoslib.externalio.Type7E;
import com.dallelor.janoslib.externalio.TypeFD;
import com.dallelor.janoslib.externalio.TypeFE;
import com.dallelor.janoslib.externalmodules.PresentDevices;
import com.dallelor.janoslib.iolog.DigitalInputsIoLogMonitor;
import com.dallelor.janoslib.iolog.DigitalOutputsIoLogMonitor;
import com.dallelor.janoslib.logging.AppLog;
import com.dallelor.janoslib.logging.Logger;
import com.dallelor.janoslib.messagepump.MessagePumpAppHandler;
import com.dallelor.janoslib.messagepump.MessagePumpEngine;
import com.dallelor.janoslib.net.BytesReceivedEvent;
import com.dallelor.janoslib.system.JanosApplication;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.janoslib.utils.ExternalUtils;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.system.JANOS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Hashtable;

public class MqttMain extends JanosApplication implements MqttClientListener, SubscriptionListener, UnhandledSubscriptionListener, RegistryListener, ConfigurationListener {

	/**
	 * Created eagerly when the class loads. main hands it to exec, and getInstance returns the
	 * same object.
	 */
	private static final MqttMain MAIN = new MqttMain();
	/**
	 * The file name is the application name plus a suffix. It records topics that no subscription
	 * listener claimed, kept apart from the main application log.
	 */
	private static final Logger UNHANDLED_SUBSCRIPTION_LOGGER	= Logger.getLogger(AssemblyInfo.getInstance().getName() + "_unhandledsubscriptions.log");

	/**
	 * Created in init when it is absent.
	 */
	public static final File FLASH_MQTT = new File("/flash/mqtt/");
    
	/**
	 * The serial number is fixed when the class loads. For example, serial 123 gives
	 * jnior/123/status/, and connection_time and hostname are published under that prefix.
	 */
	public static final String DEVICE_STATUS_TOPIC_PREFIX	= "jnior/" + JANOS.getSerialNumber() + "/status/";
	public static final String DEVICE_SET_TOPIC_PREFIX		= "jnior/" + JANOS.getSerialNumber() + "/set/";

	/**
	 * Formats both the registry timestamps and the published connection_time payload.
	 */
	public static final QuickDateFormat CONNECTION_DATE_FORMAT = new QuickDateFormat("MM/dd/yyyy HH:mm:ss");
	
    /**
     * Stays null until init, so callbacks that can run earlier, such as configurationUpdated,
     * check it first.
     */
    public MqttClient _mqttClient = null;
    /**
     * Hostname that the hostname topics were last subscribed under. It is kept in its original
     * case and lowered only when building topic names. It is set in connectionAccepted and
     * replaced in registryKeyUpdated once the new subscriptions are made.
     */
    private String _savedHostname;
	private RelayOutputs _relayOutputs;
	private DigitalInputs _digitalInputs;
	private boolean _successfullyConnected;

    public static void main(String[] args) throws InterruptedException
    {
        exec(MAIN, AssemblyInfo.getInstance(), args);
    }

    /**
     * Get the instance of this singleton
     * @return The single object that implements this class
     */
    public static MqttMain getInstance() {
        return MAIN;
    }

	@Override
	public boolean shouldPreventDuplicateInstance() {
		return true;
	}

    @Override
    public void init(String[] args)  {
		// Makes the flash folder on first run, before Config.load.
		if (!FLASH_MQTT.exists()) {
            FLASH_MQTT.mkdir();
        }
		 
        // Registered before load. Any update that load raises reaches configurationUpdated while
        // _mqttClient is still null, and that case falls through the client null checks.
        Config.addConfigurationUpdatedListener(this);
        Config.load();

        // Started before anything posts to the pump, since the status report two steps below posts
        // a message.
        MessagePumpEngine.start();

        // Built before the reporters and listeners below, because each of them takes this client.
        _mqttClient = new MqttClient();
        
        // Posts the status from before the client starts, so web pages get a state at once.
        reportConnectionStatusToWebClients();
		
		_digitalInputs = new DigitalInputs(_mqttClient);        
        
		DigitalInputsIoLogMonitor inputMonitor = new DigitalInputsIoLogMonitor();
		// The listener is attached before start, so the monitor has its listener before it begins.
		inputMonitor.addIoChannelLogEventListener(_digitalInputs);
        
		inputMonitor.start();
        
		_relayOutputs = new RelayOutputs(_mqttClient);
		
		DigitalOutputsIoLogMonitor outputMonitor = new DigitalOutputsIoLogMonitor();
		outputMonitor.addIoChannelLogEventListener(_relayOutputs);
        
		outputMonitor.start();
		
		// One handler passes registry changes to this class and to both reporters. It reaches them
		// only after it is added to the pump below.
		RegistryUpdateHandler registryUpdateHandler = new RegistryUpdateHandler();
		registryUpdateHandler.addRegistryListener(this);
		registryUpdateHandler.addRegistryListener(_digitalInputs);
		registryUpdateHandler.addRegistryListener(_relayOutputs);
		
		MessagePumpEngine.addListener(registryUpdateHandler);
        
        // message pump
        MessagePumpAppHandler mqttAppListener = new MessagePumpAppHandler(AssemblyInfo.APP_ID)
            .addCommandListener("get-status", new GetStatusEventHandler())
            .addCommandListener("config-updated", new ConfigUpdatedEventHandler())
            .addCommandListener("connect", new ConnectEventHandler())
            .addCommandListener("disconnect", new DisconnectEventHandler())
            .addCommandListener("publish", new PublishEventHandler())
            .addCommandListener("subscribe", new SubscribeEventHandler());
            
        // Routes pump commands with this application's id to the matching handler by command name.
        MessagePumpEngine.addListener(mqttAppListener);
		
        // Registered before start, so the first connection events the client raises reach this
        // class.
        _mqttClient.getClientNotifier().add(this);
        _mqttClient.getSubscriptionNotifier().add(this);
        _mqttClient.getUnhandledSubscriptionNotifier().add(this);
        
        _mqttClient.start();                
    }
    
	/**
	 * Claims any topic that ends in set-hostname. For example, payload lab1 on
	 * jnior/123/set/set-hostname writes lab1 to IpConfig/Hostname. It returns false for other
	 * topics. The payload is decoded with the platform's default charset.
	 */
	@Override
	public boolean subscriptionUpdate(String topic, byte[] data) {
        if (topic.endsWith("set-hostname")) {
			String message = new String(data);
			AppLog.info("setting hostname to " + message);
			JANOS.setRegistryString("IpConfig/Hostname", message);
            return true;
        }
		return false;
    }

    /**
     * Runs before each connection try and reads Config again, so a new broker host, port,
     * encryption setting or credentials take effect on the next connect. With no host configured,
     * the client is left as it was.
     */
    @Override
    public void connectionAttempt(EventObject evt) {
        String host = Config.getBrokerHost();
        if (null != host && !"".equals(host)) {
            int port = Config.getBrokerPort();
            boolean secure = Config.getEncrypted();
            System.out.println(String.format("connect to %s:%d, secure: %s", host, port, secure));
            if (!"".equalsIgnoreCase(host)) {
                _mqttClient.setHost(host)
                        .setPort(port)
                        .setSecure(secure);
                
                // An empty or missing will topic falls back to jnior/<serial>/LastWill, and an
                // empty message falls back to a fixed text.
                String lastWillTopic = Config.getLastWillTopic();
                if (null == lastWillTopic || "".equals(lastWillTopic)) {
                    lastWillTopic = "jnior/" + JANOS.getSerialNumber() + "/LastWill";
                }
                
                String lastWillMessage = Config.getLastWillMessage();
                if (null == lastWillMessage || "".equals(lastWillMessage)) {
                    lastWillMessage = "Has disconnected";
                }
                
                // The client id is jr plus the serial number. The session is clean, the keep-alive
                // is 15 * 60 = 900 seconds, and the will is sent at QoS 0 without retain.
                ConnectOptions connectOptions = new ConnectOptions("jr" + JANOS.getSerialNumber());
                connectOptions.setCleanConnection(true)
                        .setUsername(Config.getUsername())
                        .setPassword(Config.getPassword())
                        .setKeepAliveSeconds(15 * 60)
                        .setWillTopic(lastWillTopic)
                        .setWillMessage(lastWillMessage)
                        .setWillQos(0)
                        .setWillRetain(false);

                _mqttClient.setConnectOptions(connectOptions);
            }
        }        
    }

    /**
     * Records when the connection was made in the registry and tells web clients, before the
     * broker has answered with its CONNACK.
     */
    @Override
    public void connectionEstablished(EventObject evt) {
		AppLog.info("Connected to mqtt broker: " + _mqttClient.getConnectionInfo());
		JANOS.setRegistryString("AppData/MQTT/ConnectionEstablishedTime", CONNECTION_DATE_FORMAT.format(System.currentTimeMillis()));
        reportConnectionStatusToWebClients();
		_successfullyConnected = true;
    }

    /**
     * Runs when the broker's CONNACK arrives. Web clients are updated whatever the return code, so
     * a refused login shows on the page too. Publishing and subscribing happen only for an
     * accepted connection.
     */
    @Override
    public void connectionAccepted(ConnectionAcceptedEventObject evt) {
        ConnAckPacket connAckPacket = evt.getConnAckPacket();
        if (null != connAckPacket) {

            ConnAckReturnCodes returnCode = connAckPacket.getReturnCode();
            
            reportConnectionStatusToWebClients();
            
            if (returnCode == ConnAckReturnCodes.CONNECTION_ACCEPTED) {

				long start = System.currentTimeMillis();

                // publish the connection status and subscribe to the device topics
                try {
                    
					String hostname = UnitConfig.getHostname();
					// Saved before subscribing, so a later hostname change knows which topics to
					// drop.
					_savedHostname = hostname;
					String lowercaseHostname = hostname.toLowerCase();
					// Both values are published retained, so a client that subscribes later still
					// gets them.
					_mqttClient.publish(DEVICE_STATUS_TOPIC_PREFIX + "connection_time", CONNECTION_DATE_FORMAT.format(System.currentTimeMillis()).getBytes(), true);
					_mqttClient.publish(DEVICE_STATUS_TOPIC_PREFIX + "hostname", hostname.getBytes(), true);

					// All four filters go in one subscribe request at QoS 1. The hostname is
					// lowered, so Lab1 subscribes as jnior/lab1/set/#.
					SubscribeOptions subscribeOptions = new SubscribeOptions()
							.addTopic(new SubscribeTopic("jnior/" + UnitConfig.SERIAL_NUMBER + "/set/#", 1))
							.addTopic(new SubscribeTopic("jnior/" + lowercaseHostname + "/set/#", 1))
							.addTopic(new SubscribeTopic("jnior/" + UnitConfig.SERIAL_NUMBER + "/custom/#", 1))
							.addTopic(new SubscribeTopic("jnior/" + lowercaseHostname + "/custom/#", 1));
					
                    _mqttClient.subscribe(subscribeOptions);
                    
                    // The saved groups outlive a dropped connection, so on reconnect they are
                    // unsubscribed and then subscribed again under the current configuration.
                    updateDeviceNameSubscription();
					
					// Makes the next run pass report every module in full.
					_force = true;                                        
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppLog.error("error in connection acknowledged", ex);
                }

				// Outside the try, so the current input and relay states are reported even when a
				// publish or subscribe above threw.
				_digitalInputs.reportCurrentStates();
				_relayOutputs.reportCurrentStates();
				
				long elapsed = System.currentTimeMillis() - start;
				
				// Milliseconds become seconds with two decimals. For example, 2350 ms logs as 2.35
				// seconds.
				AppLog.info(String.format("Initial IO reported in %.2f seconds", (elapsed / 1000d)));
            }

        }
    }

    /**
     * Records when the connection was lost and pushes the new status to web pages.
     */
    @Override
    public void connectionClosed(EventObject evt) {
        System.out.println("connection closed");
		JANOS.setRegistryString("AppData/MQTT/ConnectionLostTime", CONNECTION_DATE_FORMAT.format(System.currentTimeMillis()));
        reportConnectionStatusToWebClients();
    }

    @Override
    public void bytesReceived(BytesReceivedEvent evt) {
    }

	/**
	 * Matches the hostname key in any case. The old topics are unsubscribed before the new ones
	 * are subscribed, and _savedHostname changes last. If any step throws, the old name stays
	 * saved.
	 */
	@Override
	public void registryKeyUpdated(String registryKeyName) {
		
		if ("ipconfig/hostname".equalsIgnoreCase(registryKeyName)) {
			try {
				String hostname = UnitConfig.getHostname();
				
				AppLog.info("old hostname: " + _savedHostname);
				
				UnsubscribeOptions unsubscribeOptions = new UnsubscribeOptions()
						.addTopic("jnior/" + _savedHostname.toLowerCase() + "/set/#")
						.addTopic("jnior/" + _savedHostname.toLowerCase() + "/custom/#");
				
				_mqttClient.unsubscribe(unsubscribeOptions);
				
				AppLog.info("new hostname: " + UnitConfig.getHostname());

				SubscribeOptions subscribeOptions = new SubscribeOptions()
							.addTopic(new SubscribeTopic("jnior/" + hostname.toLowerCase() + "/set/#", 1))
							.addTopic(new SubscribeTopic("jnior/" + hostname.toLowerCase() + "/custom/#", 1));
					
                _mqttClient.subscribe(subscribeOptions);

				// Retained, so new subscribers see the new name straight away.
				_mqttClient.publish(DEVICE_STATUS_TOPIC_PREFIX + "hostname", hostname.getBytes(), true);

				_savedHostname = hostname;
			} catch (Exception ex) {
				AppLog.error("error handling registry key update for " + registryKeyName + " in MqttMain", ex);
			}
		}
	}
    
    /**
     * Compares the broker host case-insensitively with the client's host. Any exception, such as a
     * missing host in Config, is logged instead of thrown back to Config. The device groups are
     * refreshed whether or not the host changed.
     */
    @Override
    public void configurationUpdated() {
        try {
            
            if (null != _mqttClient && !Config.getBrokerHost().equalsIgnoreCase(_mqttClient.getHost())) {
                _mqttClient.close(false);	// broker host changed, drop the connection so that the client makes it again
            }
            
            updateDeviceNameSubscription();
        } catch (Exception ex) {
            AppLog.error("error in configuration listener", ex);
        }
    }
    
    /**
     * Logs the topic to the separate log file and posts an unhandled-topic message with the topic
     * and its payload as text.
     */
    @Override
    public void unhandledSubscriptionUpdate(String topic, byte[] data) {
        try {
			UNHANDLED_SUBSCRIPTION_LOGGER.info("topic " + topic + " has not been handled");
			String message = new String(data);
			MqttSystemMessage msg = new MqttSystemMessage("unhandled-topic")
									.put("Topic", topic)
									.put("Payload", message);
			MessagePumpEngine.postMessage(msg.getSystemMsg());
        } catch (Exception ex) {
            AppLog.error("error in unhandled subscription handler", ex);
        }
    }
    
    /**
     * Device groups currently subscribed. They are replaced as a whole after each subscription
     * update.
     */
    private final ArrayList<String> _savedDeviceGroups = new ArrayList<String>();
	
    /**
     * Connects once, then loops until a sleep is interrupted. Because both sleeps are outside the
     * try, an InterruptedException ends run, while any other Throwable is only logged and the loop
     * goes on. A pass starts about every fifteen seconds plus its own work.
     */
    @Override
    public void run() throws InterruptedException {
        _mqttClient.connect();
        
        while (true) {
            Thread.sleep(10000);	// 10 seconds
			// The watchdog is fed once per pass.
			super.feedWatchdog();
			
            try {
				// Scans even while disconnected, so modules found offline are ready to report on
				// the first accepted pass.
				checkForNewDevices();
                if (_mqttClient.isConnectionAccepted()) {					
					// take the force flag before the reports, so that one set meanwhile stays for the next pass
					boolean force = _force;
					_force = false;
					// force is true only on the first pass after an accepted connection, and every
					// module type gets the same value.
					for (MqttFourTwentyInputs fourTwentyInputs : _fourTwentyInputs) {
						fourTwentyInputs.report(force);
					}

					for (MqttFourTwentyOutputs fourTwentyOutputs : _fourTwentyOutputs) {
						fourTwentyOutputs.report(force);
					}

					for (MqttTenVoltInputs tenVoltInputs : _tenVoltInputs) {
						tenVoltInputs.report(force);
					}

					for (MqttTenVoltOutputs tenVoltOutputs : _tenVoltOutputs) {
						tenVoltOutputs.report(force);
					}

					for (MqttTempProbe tempProbe : _tempProbes) {
						tempProbe.report(force);
					}
					
					for (MqttEnvironSensor environSensor : _environSensors) {
						environSensor.report(force);
					}
                }
            } catch (Throwable ex) {
                AppLog.error("error in mqtt main loop", ex);
            }
            
            Thread.sleep(5000);
        }
    }
    
    /**
     * unsubscribe from the previously saved device groups and subscribe to the
     * device groups from the configuration
     */
    private void updateDeviceNameSubscription() throws Exception {
        try {
            if (null != _mqttClient) {
                
                String[] mqttGroups = Config.getDeviceGroups();
                
                // Skipped when nothing is saved, as on the first call.
                if (0 < _savedDeviceGroups.size()) {
					
					UnsubscribeOptions unsubscribeOptions = new UnsubscribeOptions();
					
                    for (String savedMqttGroup : _savedDeviceGroups) {
						String topicName = "jnior/" + savedMqttGroup.toLowerCase() + "/set/#";
						AppLog.info("unsubscribe from " + topicName);
						unsubscribeOptions.addTopic(topicName);
						topicName = "jnior/" + savedMqttGroup.toLowerCase() + "/custom/#";
						AppLog.info("unsubscribe from " + topicName);
						unsubscribeOptions.addTopic(topicName);
                    }

					_mqttClient.unsubscribe(unsubscribeOptions);
                }


                //	jnior/[device-name]/set/#
                //	jnior/[device-name]/custom/#
                if (0 < mqttGroups.length) {
					
					SubscribeOptions subscribeOptions = new SubscribeOptions();
					
                    for (String mqttGroup : mqttGroups) {
						String topicName = "jnior/" + mqttGroup.toLowerCase() + "/set/#";
						AppLog.info("subscribe to " + topicName);
						subscribeOptions.addTopic(new SubscribeTopic(topicName, 1));
						topicName = "jnior/" + mqttGroup.toLowerCase() + "/custom/#";
						AppLog.info("subscribe to " + topicName);
						subscribeOptions.addTopic(new SubscribeTopic(topicName, 1));
                    }

					_mqttClient.subscribe(subscribeOptions);
                }
                
				// Replaced only after both requests return. If one throws, the old list stays for
				// the next try.
				_savedDeviceGroups.clear();
				for (String mqttGroup : mqttGroups) {
					_savedDeviceGroups.add(mqttGroup);
				}
                
            }
        }
        catch (Exception ex) {
            AppLog.error("error in device name subscription handler", ex);
        }
    }
    
    /**
     * report the connection information to all the connected web clients
     */
    public void reportConnectionStatusToWebClients() {
		MqttSystemMessage msg = new MqttSystemMessage("current-status")
							.put("ConnectionStatus", _mqttClient.isConnectionAccepted())
							.put("ConnectionInfo", _mqttClient.getConnectionInfo());
		System.out.println(String.format("ConnectionStatus: %s", msg.getJson().toString()));
		
		MessagePumpEngine.postMessage(msg.getSystemMsg());        
    }
	
	/**
	 * keyed on device address string
	 */
	private final Hashtable<String, ExternalModule> _modulesByAddress = new Hashtable<String, ExternalModule>();
	
	/**
	 * 4-20 input devices
	 */
	private final ArrayList<MqttFourTwentyInputs> _fourTwentyInputs = new ArrayList<MqttFourTwentyInputs>();

	/**
	 * 4-20 output devices
	 */
	private final ArrayList<MqttFourTwentyOutputs> _fourTwentyOutputs = new ArrayList<MqttFourTwentyOutputs>();

	/**
	 * 10v input devices
	 */
	private final ArrayList<MqttTenVoltInputs> _tenVoltInputs = new ArrayList<MqttTenVoltInputs>();

	/**
	 * 10v output devices
	 */
	private final ArrayList<MqttTenVoltOutputs> _tenVoltOutputs = new ArrayList<MqttTenVoltOutputs>();

	/**
	 * temp probes
	 */
	private final ArrayList<MqttTempProbe> _tempProbes = new ArrayList<MqttTempProbe>();
	
	/**
	 * environment sensors
	 */
	private final ArrayList<MqttEnvironSensor> _environSensors = new ArrayList<MqttEnvironSensor>();

	/**
	 * Set in connectionAccepted and read and cleared by the run loop.
	 */
	private boolean _force;
	
	/**
	 * scan for newly installed devices
	 */
	private void checkForNewDevices() {
		
		String presentDeviceAddressStrings = PresentDevices.getPresentDevicesString();

		String[] presentDeviceAddressStringArray = StringUtils.split(presentDeviceAddressStrings, ",");
		
		for (String presentDeviceAddressString : presentDeviceAddressStringArray) {
			int type;
			if (!_modulesByAddress.containsKey(presentDeviceAddressString)) {
				try {
					
					System.out.println("new module: " + presentDeviceAddressString);
					
					type = ExternalUtils.getTypeForAddressString(presentDeviceAddressString);

					System.out.println("type = " + type);

					int index = ExternalUtils.getIndexForAddress(presentDeviceAddressString);
					
					System.out.println("index = " + index);
					
					// For types 253 and 254, an input wrapper and an output wrapper share one
					// module object.
					switch (type) {
                        // temp probe
						case 40:
							Type28 tempProbeDevice = Type28.getByIndex(index);
							System.out.println(String.format("temp probe: %s", tempProbeDevice.AddressString));
							_tempProbes.add(new MqttTempProbe(_mqttClient, tempProbeDevice));
							_modulesByAddress.put(presentDeviceAddressString, tempProbeDevice);
							break;
                        // environ sensor
                        case 126:
							Type7E environSensorDevice = Type7E.getByIndex(index);
							System.out.println(String.format("environ sensor: %s", environSensorDevice.AddressString));
							_environSensors.add(new MqttEnvironSensor(_mqttClient, environSensorDevice));
							_modulesByAddress.put(presentDeviceAddressString, environSensorDevice);
                            break;
                        // 10v module
						case 253:
							TypeFD tenVoltModule = TypeFD.getByIndex(index);
							System.out.println(String.format("ten volt module: %s", tenVoltModule.AddressString));
							_tenVoltInputs.add(new MqttTenVoltInputs(_mqttClient, tenVoltModule));
							_tenVoltOutputs.add(new MqttTenVoltOutputs(_mqttClient, tenVoltModule));
							_modulesByAddress.put(presentDeviceAddressString, tenVoltModule);
							break;	
                        // 4-20 module
						case 254:
							TypeFE fourTwentyModule = TypeFE.getByIndex(index);
							System.out.println(String.format("four twenty module: %s", fourTwentyModule.AddressString));
							_fourTwentyInputs.add(new MqttFourTwentyInputs(_mqttClient, fourTwentyModule));
							_fourTwentyOutputs.add(new MqttFourTwentyOutputs(_mqttClient, fourTwentyModule));
							_modulesByAddress.put(presentDeviceAddressString, fourTwentyModule);
							break;		
						// An unknown type is not stored, so it is printed again and checked again
						// on every pass.
						default: 
							break;
					}
				} catch (IOException ex) {
					// The address is not stored after an IOException, so the next pass tries it
					// again.
					AppLog.error(ex);
				}				
			}
		}
	}
}
