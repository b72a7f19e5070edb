/*
 * Process-wide registry of GPS components. initInstance has to come first: it stores the context,
 * replaces the singleton with an empty registry and initialises GpsProperties, and getInstance
 * returns null before it runs. Each registered component receives the stored context, the first
 * one registered is the default, and lookup matches the name resource id.
 */
package pl.com.norveno.android.libs.gps.service;

import android.content.Context;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;

public class GpsComponentFactory   {

	static final boolean DEBUG = false;

	private ArrayList<GpsComponent> components;
	private boolean availabilityOfGpsInfoPanel = false;
	private static GpsComponentFactory instance = null;
	private static Context context = null;

	public static synchronized GpsComponentFactory getInstance(){
		return GpsComponentFactory.instance;
	}

	/**
	 * Returns null until the first component is registered.
	 */
	public ArrayList<GpsComponent> getRegisteredGpsComponents(){
		return this.components;
	}

	/**
	 * Has no list to read until a component has been registered.
	 */
	public GpsComponent getDefaultGpsComponent() {
		return this.components.get(0); // first registered component
	}

	public GpsComponent getGpsComponentByResId(int gpsNameResId) {

		for(GpsComponent g : components) {
			if (g.getNameResId() == gpsNameResId) {
				return g;
			}
		}

		// Reached when no registered component reports the given resource id.
		throw new IllegalArgumentException("GpsComponentFactory - no such resId");
	}

	/**
	 * Calling this again discards every component registered so far.
	 */
	public static synchronized void initInstance(Context context){
		GpsComponentFactory.context = context;
		GpsComponentFactory.instance = new GpsComponentFactory();
		GpsComponentFactory.initPreferences(context);
	}

	public synchronized void registerGpsComponent(GpsComponent component){

		if (components == null){
			components = new ArrayList<GpsComponent>();
		}

		// Uses the context from initInstance, so registering before initInstance passes null.
		component.setAppContext(context);
		components.add(component);
	}

	public synchronized void setAvailabilityOfGpsInfoPanel(boolean availability){
		this.availabilityOfGpsInfoPanel = availability;
	}

	private static void initPreferences(Context context){
		GpsProperties.initInstance(context);
	}
	public boolean isGpsInfoPanelAvailable(){
		return this.availabilityOfGpsInfoPanel;
	}

}
