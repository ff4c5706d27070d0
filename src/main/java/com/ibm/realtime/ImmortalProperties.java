package com.ibm.realtime;

import com.ibm.oti.vm.VM;

import java.io.ObjectStreamException;
import java.util.Properties;

import javax.realtime.ImmortalMemory;

public class ImmortalProperties extends Properties
{
	public ImmortalProperties ()
	{
		super ();
	}

	public ImmortalProperties (final Properties properties)
	{
		super (properties);
	}

	/**
	 * Interns String keys and values and, once the VM has completed
	 * initialization, stores the entry while running in immortal memory.
	 */
	@Override
	public Object put(Object key, Object value) {
		// Interning lets equal strings share one instance. Keys and values that are not strings
		// pass through unchanged.
		final Object theKey = ((key != null) && (key instanceof String)) ? ((String) key).intern() : key;
		final Object theValue = ((value != null) && (value instanceof String)) ? ((String) value).intern() : value;
		// Before VM initialization completes, or when already running in immortal memory, the
		// entry is stored directly.
		if (VM.completedInitialization() && !javax.realtime.RealtimeThread.getCurrentMemoryArea().equals(ImmortalMemory.instance())) {
			final Object[] results = new Object[1];
			
			// super.put runs inside immortal memory, so the entry objects it creates are allocated
			// there. The previous value comes back through a one-element array, since run() cannot
			// return it.
			ImmortalMemory.instance().executeInArea(new Runnable() {
				public void run() {
					results[0] = ImmortalProperties.super.put(theKey, theValue);
				}
				
			});
			return results[0];
		} else {
			return super.put(theKey, theValue);
		}						
	}
	
	/**
	 * True by default, so serialization writes a plain Properties copy unless this is turned off.
	 */
	private boolean enableReplacement = true;
	
	/**
	 * When replacement is enabled, serializes a plain Properties copy
	 * holding the flattened entries instead of this object.
	 */
	protected Object writeReplace() throws ObjectStreamException {
		if (enableReplacement) {
			return getDefaultProperties();
		} else {
			return this;
		}
	}
	
	public void enableReplacement(boolean enable) {
		enableReplacement = enable;
	}
	
	/**
	 * Rebuilds a chain of ImmortalProperties defaults as plain Properties. A defaults table of any
	 * other class is dropped, and putAll copies only this table's own entries.
	 */
	private Properties getDefaultProperties() {
		if (defaults != null && defaults instanceof ImmortalProperties) {
			final Properties theDefaults = ((ImmortalProperties) defaults).getDefaultProperties();
			Properties props = new Properties(theDefaults);
			props.putAll(this);
			return props;
		} else {
			Properties props = new Properties();
			props.putAll(this);
			return props;
		}
	}
}
