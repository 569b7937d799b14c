package com.norvazo.connection;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.port.connection.BluetoothConnection;
import com.norvazo.port.connection.NetworkConnection;
import com.norvazo.port.connection.UsbConnection;

import java.util.Vector;

/**
 * DeviceManager manages connections to supported devices.
 * 
 */
public final class DeviceManager {

	// singleton value
	private static DeviceManager instance = new DeviceManager();

	/**
	 * IP connection registry.
	 */
	private Vector ipConnections = null;

	/**
	 * Bluetooth connection registry.
	 */
	private Vector bdConnections = null;

	/**
	 * USB connection registry.
	 */
	private Vector usbConnections = null;

	/**
	 * Constructor.
	 */
	protected DeviceManager() {

		// initialise connection vectors
		this.ipConnections = new Vector(0);
		// Registries hold only keys, not connections, and all start empty.
		this.bdConnections = new Vector(0);
		this.usbConnections = new Vector(0);
	}

	/**
	 * Return singleton value
	 * 
	 * @return value
	 */
	public static synchronized DeviceManager getInstance() {
		// The instance is created when the class loads, so this only returns it.
		return instance;
	}

	/**
	 * open connection to supplied device
	 * 
	 * @param deviceType
	 *            of device
	 * @param deviceAddress
	 *            of device
	 * 
	 * @return device connection
	 */
	public final synchronized Object open(	int 			deviceType, 
											String 			deviceAddress, 
											int 			ipPort, 
											Context 		context,
											UsbDevice 		usbDevice,
											int				connectTimeout) throws DeviceException {
		// check type of device
		switch (deviceType) {
		// The network key is "IP_" plus the address. A second open of the same key throws
		// DeviceException 1002 instead of sharing the connection, so a new connection's count
		// starts at 1.
		case 6: {
			// network connection
			// check if device already open
			boolean isOpen = false;
			for (int i = 0; i < this.ipConnections.size(); ++i) {
				// get registry entry
				RegistryEntry entry = (RegistryEntry) this.ipConnections.elementAt(i);

				// check key
				if (entry.key.equals("IP_" + deviceAddress)) {
					// set is open flag
					isOpen = true;

					break;
				}
			}

			// check if device is open
			if (isOpen == false) {
				// create new network connection
				DeviceConnection deviceInstance = new NetworkConnection("IP_" + deviceAddress, 
																		deviceAddress, 
																		ipPort, 
																		connectTimeout);

				// create registry entry
				RegistryEntry newEntry = new RegistryEntry();
				// The entry is added only after the connection constructor returns, so a throwing
				// constructor leaves no key registered.
				newEntry.key = "IP_" + deviceAddress;

				// add entry to registry
				this.ipConnections.addElement(newEntry);

				// increment reference counter
				deviceInstance.openCounter.increment();

				// return new connection
				return deviceInstance;
			} else {
				// throw already open exception
				throw sneakyThrow(new DeviceException(1002));
			}
		}

		// Types 7 and 8 share the "BD_ADDR_" key space, so one address cannot be open under both.
		// Type 8 passes true to BluetoothConnection, the insecure RFCOMM link.
		case 7:
		case 8:
		{
			// bluetooth connection
			// check if device already open
			boolean isOpen = false;
			for (int i = 0; i < this.bdConnections.size(); ++i) {
				// get registry entry
				RegistryEntry entry = (RegistryEntry) this.bdConnections
						.elementAt(i);

				// check key
				if (entry.key.equals("BD_ADDR_" + deviceAddress)) {
					// set is open flag
					isOpen = true;

					break;
				}
			}

			// check if device is open
			if (isOpen == false) {
				DeviceConnection deviceInstance;
				if (deviceType == 8) {
					// create new insecure bluetooth connection
					deviceInstance = new BluetoothConnection(
							"BD_ADDR_" + deviceAddress, deviceAddress, true);
				} else {
					// create new bluetooth connection
					deviceInstance = new BluetoothConnection(
							"BD_ADDR_" + deviceAddress, deviceAddress, false);
				}

				// create registry entry
				RegistryEntry newEntry = new RegistryEntry();
				newEntry.key = "BD_ADDR_" + deviceAddress;

				// add entry to registry
				this.bdConnections.addElement(newEntry);

				// increment reference counter
				deviceInstance.openCounter.increment();

				// return new connection
				return deviceInstance;
			} else {
				// throw already open exception
				throw sneakyThrow(new DeviceException(1002));
			}
		}

		// The USB key is the address as given, without a prefix.
		case 2:
		{
			// USB connection
			// check if device already open
			boolean isOpen = false;
			for (int i = 0; i < this.usbConnections.size(); ++i) {
				// get registry entry
				RegistryEntry entry = (RegistryEntry) this.usbConnections.elementAt(i);
				
				// check key
				if (entry.key.equals(deviceAddress)) {
					// set is open flag
					isOpen = true;
					break;
				}
			}

			// check if device is open
			if (isOpen == false) {
				DeviceConnection deviceInstance = null;
				
				// create new USB connection
				deviceInstance = new UsbConnection(deviceAddress, context, usbDevice);

				// create registry entry
				RegistryEntry newEntry = new RegistryEntry();
				newEntry.key = deviceAddress;

				// add entry to registry
				this.usbConnections.addElement(newEntry);

				// increment reference counter
				deviceInstance.openCounter.increment();

				// return new connection
				return deviceInstance;
			} else {
				// throw already open exception
				throw sneakyThrow(new DeviceException(1002));
			}
		}

		default:
			// Any other device type throws DeviceException 1001.
			throw sneakyThrow(new DeviceException(1001));
		}
	}

	/**
	 * close supplied device
	 * 
	 * @param deviceType
	 *            of device.
	 * @param deviceAddress
	 *            registry key of device
	 */
	public final synchronized void close(int deviceType, String deviceAddress) {

		// network connection
		if (deviceType == 6) {
			// lookup open device
			boolean exists = false;
			// The address here must be the registry key as open() stored it, including the "IP_"
			// or "BD_ADDR_" prefix. Only types 6, 7 and 2 are looked up, and an unknown key or
			// type is ignored.
			int registryIndex = 0;

			// lookup entry in registry
			for (registryIndex = 0; registryIndex < this.ipConnections.size(); ++registryIndex) {
				// get registry entry
				RegistryEntry entry = (RegistryEntry) this.ipConnections.elementAt(registryIndex);

				// check key
				if (entry.key.equals(deviceAddress)) {
					// set exists flag
					exists = true;
					break;
				}
			}

			// check if device is open
			if (exists == true) {
				// Only the first match is removed; open() keeps keys unique.
				this.ipConnections.removeElementAt(registryIndex);
			}
		}
		
		// bluetooth connection
		if(deviceType == 7) {			
			// lookup open device
			boolean exists = false;
			int registryIndex = 0;

			// lookup entry in registry
			for (registryIndex = 0; registryIndex < this.bdConnections.size(); ++registryIndex) {
				// get registry entry
				RegistryEntry entry = (RegistryEntry) this.bdConnections.elementAt(registryIndex);

				// check key
				if (entry.key.equals(deviceAddress)) {
					// set exists flag
					exists = true;
					break;
				}
			}

			// check if device is open
			if (exists == true) {
				this.bdConnections.removeElementAt(registryIndex);
			}
		}

		// USB connection
		if(deviceType == 2) {
			
			// lookup open device
			boolean exists = false;
			int registryIndex = 0;

			// lookup entry in registry
			for (registryIndex = 0; registryIndex < this.usbConnections.size(); ++registryIndex) {
				// get registry entry
				RegistryEntry entry = (RegistryEntry) this.usbConnections.elementAt(registryIndex);

				// check key
				if (entry.key.equals(deviceAddress)) {
					// set exists flag
					exists = true;
					break;
				}
			}

			// check if device is open
			if (exists == true) {
				this.usbConnections.removeElementAt(registryIndex);
			}
		}
	}

	/**
	 * Throws the supplied exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
