/*
 * Holds one map's schema: groups of layers, each group tied to one map server, plus the servers,
 * the AML vector geometry list and the measure layers. Most queries walk mapGroups in insertion
 * order, so that order decides the order of names in the WMS and AML strings and in the
 * identification lists. setLayersVisible and initializeAMLLayers rebuild
 * visibleAmlVectorGeometries from mapGroups, which the AML string getters then read. addServer
 * must run before the SRID and first-type getters give useful results, and setAmlLayersAttributes
 * before getAmlLayersAttributes.
 */
package pl.com.norveno.android.mapschema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import pl.com.norveno.android.sld.StyleSet;

public class MapSchema {
	// Stałe
	private final static String MEASURE_LAYER_SUFFIX = "measure";
	private int mapID;
	/**
	 * Stays null until the first addServer call, then holds that server's CRS.
	 */
	private Integer mapSrid = null;
	private String description;
	private String mapServers;
	private String type;
	private String url;

	/**
	 * Each group supplies one map server and its layer list; visibility and style are read from
	 * these layers.
	 */
	private List<MapGroup> mapGroups = new ArrayList<MapGroup>();
	/**
	 * Holds layer names, matched against MapLayer.getName() rather than against layer objects.
	 */
	private List<String> defaultAMLLayers=new ArrayList<String>();
	/**
	 * setLayersVisible clears and refills this list; initializeAMLLayers only appends to it.
	 */
	private List<MapLayer> visibleAmlVectorGeometries=new ArrayList<MapLayer>();
	/**
	 * Kept apart from mapGroups; only the measure visibility methods and identification in measure
	 * mode read it.
	 */
	private List<MapLayer> measuredLayers  = new ArrayList<MapLayer>();

	/**
	 * Filled by addServer and searched by server ID in getServerUrl and getServerSrid.
	 */
	private List<MapServer> serverList = new ArrayList<MapServer>();
	/**
	 * Maps a layer name to that layer's attribute map; null until setAmlLayersAttributes is
	 * called.
	 */
	private HashMap<String, HashMap<String,String>> amlLayersAttributes;
	private boolean defaultAMLVisible;
	
    private String licenceText;
	
	public void addVisibleAmlVectorGeometry(MapLayer Layer){
		visibleAmlVectorGeometries.add(Layer);
	}

	/**
	 * Returns the live list, so changes made by callers show up in getAMLLayersString and
	 * getAMLStylesString.
	 */
	public List<MapLayer> getVisibleAmlVectorGeometries(){
		return visibleAmlVectorGeometries;
	}
	
	public void addMeasuredLayer(MapLayer Layer){
		measuredLayers.add(Layer);
	}

	public List<MapLayer> getMeasuredLayers(){
		return measuredLayers;
	}
	
	public boolean isDefaultAMLVisible() {
		return defaultAMLVisible;
	}
	
	public void setDefaultAMLVisible(boolean defaultVisible) {
		this.defaultAMLVisible = defaultVisible;
	}
	
	public void addDefaultAMLLayers(String layerName){
		defaultAMLLayers.add(layerName);
	}
	
	public List<String> getDefaultAMLLayersNames(){
		return defaultAMLLayers;
	}
	
	public String getLicenceText() {
		return licenceText;
	}

	public void setLicenceText(String licenceText) {
		this.licenceText = licenceText;
	}

	/**
	 * Throws NullPointerException if the attribute map was never set; an unknown layer name gives
	 * null.
	 */
	public HashMap<String,String> getAmlLayersAttributes(String layerName){
		return amlLayersAttributes.get(layerName);
	}
	
	public void setAmlLayersAttributes(HashMap<String, HashMap<String,String>> amlLayersAttributes){
		this.amlLayersAttributes = amlLayersAttributes;
	}
        
        /**
         * Collects each group's server when the group has a visible or measure-type layer, once
         * per server ID, and sorts by ID through the TreeMap. Example: groups on servers 3, 1, 3,
         * each with a visible layer, give [server 1, server 3].
         */
        public List<MapServer> getServerList(){
            List<MapServer> serv = new ArrayList<MapServer>();            
            TreeMap<Integer, MapServer> servers = new TreeMap<Integer, MapServer>();
            for (int i=0;i<mapGroups.size();i++){                         
                for (int j=0;j<mapGroups.get(i).getLayers().size();j++){
                    // The break leaves the inner loop after the first qualifying layer, because
                    // one match is enough to include the group's server.
                    if ((mapGroups.get(i).getLayers().get(j).isVisible() 
                            || mapGroups.get(i).getLayers().get(j).getType().toString().endsWith(MEASURE_LAYER_SUFFIX))
                            && !servers.containsKey(mapGroups.get(i).getMapServer().getMapServerID())){
                        servers.put(mapGroups.get(i).getMapServer().getMapServerID(), mapGroups.get(i).getMapServer());
                        break;
                    }
                }
            }
            // keySet of a TreeMap is ascending, so the array and the returned list are ordered by
            // server ID.
            Integer[] keys = new Integer[servers.size()];
            servers.keySet().toArray(keys);            
            
            for (int i=0;i<keys.length;i++){
                serv.add(servers.get(keys[i]));
            }
            return serv;
        }
	
	/**
	 * Only the first added server sets the map SRID; later servers never change it.
	 */
	public void addServer(MapServer mapServer){
		boolean isFirstServer = serverList.size() == 0;
		serverList.add(mapServer);
		if (isFirstServer){
			mapSrid = mapServer.getCrs();
		}
	}



	/**
	 * Returns the URL of the first server with this ID, or null when none matches.
	 */
	public String getServerUrl(int serverID){
            String url= null;
            for (int i=0;i<serverList.size();i++){
                if (serverList.get(i).getMapServerID()==serverID){
                    url = serverList.get(i).getURL();
                    break;
                }
            }
            return url;
	}


	/**
	 * Returns 0 when no server has this ID.
	 */
	public int getServerSrid(int serverID){
            int srid=0;
            for(int i=0;i<serverList.size();i++){
                if (serverList.get(i).getMapServerID()==serverID){
                    srid=serverList.get(i).getCrs();
                    break;
                }
            }
            return srid;
	}
	
	/**
	 * Matches by name, so every layer in every group that carries a default name is returned, in
	 * group and layer order.
	 */
	public List<MapLayer> getDefaultAMLMapLayers(){
	    List<MapLayer> layerList = new ArrayList<MapLayer>();
	    for (int i=0;i<mapGroups.size();i++){                          
                for (int j=0;j<mapGroups.get(i).getLayers().size();j++){
                    if (defaultAMLLayers.contains(mapGroups.get(i).getLayers().get(j).getName())){
                    	layerList.add(mapGroups.get(i).getLayers().get(j));
                    }
                }
            }
	    return layerList;
		
	}

	/**
	 * Joins the names of visible layers on this server with commas and drops the trailing comma.
	 * Example: visible "roads" and "rivers" give "roads,rivers"; no visible layers give "".
	 */
	public String getWMSLayersString(int serverID)
	{
		String Layers="";
		for(int i=0;i<mapGroups.size();i++)
			for(int j=0;j<mapGroups.get(i).getLayers().size();j++)
				if(mapGroups.get(i).getLayers().get(j).isVisible() && mapGroups.get(i).getMapServer().getMapServerID()==serverID){
					Layers+=mapGroups.get(i).getLayers().get(j).getName()+",";
				}
		if (Layers.length()!=0)
			Layers=Layers.substring(0, Layers.length()-1);
		return Layers;
	}

	/**
	 * Visits the same layers in the same order as getWMSLayersString, so each style lines up with
	 * its layer name. A null style becomes an empty entry: styles "s1" and null give "s1,".
	 */
	public String getWMSStylesString(int serverID){
		String Styles="",styleName=null;
		for (int i=0;i<mapGroups.size();i++){
			MapGroup mapGrp = mapGroups.get(i);
			if (mapGrp.getMapServer().getMapServerID()==serverID){
				for (int j=0;j<mapGrp.getLayers().size();j++){
					MapLayer mapLayer=mapGrp.getLayers().get(j);
					if(mapLayer.isVisible()){
						styleName = mapLayer.getStyle();
						if (styleName==null){
							styleName = "";
						}
						Styles+=styleName+",";
					}
				}
			}
		}
		if (Styles.length()!=0)
			Styles=Styles.substring(0, Styles.length()-1);
		return Styles;
	}
	
	/**
	 * Names follow visibleAmlVectorGeometries order, so non-point layers come first and AML
	 * point-style layers last.
	 */
	public String getAMLLayersString(){
		String Layers="";
		for (int i=0;i<visibleAmlVectorGeometries.size();i++){
                    Layers+=visibleAmlVectorGeometries.get(i).getName()+",";
		}
		if (Layers.length()!=0){
                    Layers=Layers.substring(0, Layers.length()-1);
		}
		return Layers;
	}
        
        /**
         * Uses the same list and order as getAMLLayersString, so styles pair with names by
         * position.
         */
        public String getAMLStylesString(){
            String Styles="";
            for (int i=0;i<visibleAmlVectorGeometries.size();i++){
            	Styles += visibleAmlVectorGeometries.get(i).getStyle()+",";
            }
            if (Styles.length()!=0){
            	Styles=Styles.substring(0, Styles.length()-1);
            }
            return Styles;
        }

	/**
	 * Reads the first added server, so it throws IndexOutOfBoundsException when no server was
	 * added.
	 */
	public String getFirstLayerType(){
		return serverList.get(0).getMapServerType();
	}

	public int getMapID() {
		return mapID;
	}
        
        public void setMapID(int mapID){
                this.mapID = mapID;
        }
        
       public Integer getMapSrid(){
    	   return mapSrid;
       }
        
        public String getDescription(){
                return description;
        }
        
        public void setDescription(String description){
                this.description = description;
        }
        
        public String getMapServers(){
                return mapServers;
        }
        
        public void setMapServers(String mapServers){
                this.mapServers = mapServers;

        }
        
        public String getType(){
                return type;
        }
        
        public void setType(String type){
                this.type = type;
        }

	public String getURL() {
                return url;
        }
        
        public void setURL(String url){
                this.url = url;
        }

	public void addMapGroup(MapGroup mapGroup){
		mapGroups.add(mapGroup);
	}

	/**
	 * The argument is a position in mapGroups, not a group ID.
	 */
	public int getIdOfGroup(int value){
                return mapGroups.get(value).getMapGroupId(); 
	}

	public int getNumberOfGroups(){
		return mapGroups.size();
	}
	
	/**
	 * Returns visible layers only from groups whose server type is exactly "RWS", in group and
	 * layer order.
	 */
	private List<MapLayer> getVisibleAMLLayers (){
		List<MapLayer> listOfLayers = new ArrayList<MapLayer>();
		for (int g =0; g<mapGroups.size();g++){
			MapGroup mapGrp=mapGroups.get(g);
			if (mapGrp.getMapServer().getMapServerType().equals("RWS")){
				for (int l=0; l<mapGrp.getLayers().size();l++){
					if (mapGrp.getLayers().get(l).isVisible()){
						listOfLayers.add(mapGroups.get(g).getLayers().get(l));
					}
				}
			}
		}
		return listOfLayers;
	}

	/**
	 * Takes visible measure layers or visible RWS layers and keeps the matching point type. It
	 * keeps text_layer in both modes.
	 */
	public List<MapLayer> getPointLayersForIdentification(boolean isMeasure){
		List<MapLayer> mapLayers;
		if(isMeasure){
			mapLayers = getVisibleMeasureLayers();
		} else{
			mapLayers = getVisibleAMLLayers();
		}
		
		List<MapLayer> pointLayers = new ArrayList<MapLayer>();
		for(int i=0;i<mapLayers.size();i++){
			MapLayer layer = mapLayers.get(i);
			
			if(layer.getType().equals(isMeasure ? MapLayerType.point_measure : MapLayerType.point_layer) ||
					layer.getType().equals(MapLayerType.text_layer)){
				pointLayers.add(layer);
			}
		}
		// Reversing puts the last collected layer first.
		Collections.reverse(pointLayers);
		return pointLayers;
	}
	
	/**
	 * Same source choice as the point version; keeps poly_measure or poly_layer and returns them
	 * reversed.
	 */
	public List<MapLayer> getPoligonLayersForIdentification(boolean isMeasure){
		List<MapLayer> mapLayers;
		if(isMeasure){
			mapLayers = getVisibleMeasureLayers();
		} else{
			mapLayers = getVisibleAMLLayers();
		}
		
		List<MapLayer> polygonLayers = new ArrayList<MapLayer>();
		for(int i=0;i<mapLayers.size();i++){
			MapLayer layer = mapLayers.get(i);
			
			if(layer.getType().equals(isMeasure ? MapLayerType.poly_measure : MapLayerType.poly_layer)){
				polygonLayers.add(layer);
			}
		}
		Collections.reverse(polygonLayers);
		return polygonLayers;
	}
	
	/**
	 * Same source choice; keeps line_measure or line_layer and returns them reversed.
	 */
	public List<MapLayer> getLineLayersForIdentification(boolean isMeasure){
		List<MapLayer> mapLayers;
		if(isMeasure){
			mapLayers = getVisibleMeasureLayers();
		} else{
			mapLayers = getVisibleAMLLayers();
		}
		
		List<MapLayer> lineLayers = new ArrayList<MapLayer>();
		for(int i=0;i<mapLayers.size();i++){
			MapLayer layer = mapLayers.get(i);

			if(layer.getType().equals(isMeasure ? MapLayerType.line_measure : MapLayerType.line_layer)){
				lineLayers.add(layer);
			}
		}
		Collections.reverse(lineLayers);
		return lineLayers;
	}
	
	/**
	 * Includes visible layers of every type and server, measure layers too.
	 */
	public List<MapLayer> getVisibleLayers (){
		List<MapLayer> listOfLayers = new ArrayList<MapLayer>();
		MapGroup mapGrp;
		for (int i =0; i<mapGroups.size();i++){
			mapGrp=mapGroups.get(i);
			for (int j=0; j<mapGrp.getLayers().size();j++){
				if (mapGrp.getLayers().get(j).isVisible()){
					listOfLayers.add(mapGrp.getLayers().get(j));
				}
			}
		}
		return listOfLayers;
	}

	/**
	 * defaultAMLVisible becomes true only when the selection and the default layers hold the same
	 * elements, checked both ways with equals; duplicates and order don't matter.
	 */
	public void setLayersVisible(List<MapLayer> selectedLayers){

		List<MapLayer> defaultAMLLayers = getDefaultAMLMapLayers();
		if (selectedLayers.containsAll(defaultAMLLayers) && defaultAMLLayers.containsAll(selectedLayers)){
			setDefaultAMLVisible (true);
		} else{
			setDefaultAMLVisible (false);
		}
		
		List<MapLayer> temp = new ArrayList<MapLayer>();
                MapGroup mapGrp = null;
		MapLayer mapLayer = null; 
		// Cleared first so the list reflects only this selection.
		visibleAmlVectorGeometries.clear();
		for (int i=0; i<mapGroups.size();i++){
		    mapGrp = mapGroups.get(i);
		    for (int j=0; j<mapGrp.getLayers().size();j++){
			mapLayer = mapGrp.getLayers().get(j);
			// Measure layers are skipped, so their visibility is left to the measure methods.
			if (!mapLayer.getType().toString().endsWith(MEASURE_LAYER_SUFFIX)){		
		            	if (selectedLayers.indexOf(mapLayer)==-1){
				    mapLayer.setVisible(false);
			    	}				
			    	else {
			        mapLayer.setVisible(true);
				// Layers whose style is in the StyleSet AML point list wait in temp and are
				// appended after the loop, so they end the list. A visible layer with a null style
				// becomes visible but is not added to the AML list.
				if (StyleSet.getInstance().getAMLPoints().indexOf(mapLayer.getStyle()) !=-1){
				    temp.add(mapLayer);
			        }			    			
			        else if(mapLayer.getStyle() != null) {
				    addVisibleAmlVectorGeometry(mapLayer);
					}
			    	}							
			}  
		    }
		}
		visibleAmlVectorGeometries.addAll(temp);
	}

	/**
	 * Uses the same ordering rule as setLayersVisible but selects by default names, leaves
	 * visibility alone and does not clear the list, so a second call adds duplicate entries.
	 */
	public void initializeAMLLayers(){
		List<String> defLayers =  defaultAMLLayers;
		List<MapLayer> temp = new ArrayList<MapLayer>();
		MapGroup mapGrp = null;
		MapLayer mapLayer = null;
		for (int i=0; i<mapGroups.size();i++){
			mapGrp = mapGroups.get(i);
			for (int j=0; j<mapGrp.getLayers().size();j++){
				mapLayer = mapGrp.getLayers().get(j);
				if (!mapLayer.getType().toString().endsWith(MEASURE_LAYER_SUFFIX)){
					if (defLayers.indexOf(mapLayer.getName())!=-1){
						if (StyleSet.getInstance().getAMLPoints().indexOf(mapLayer.getStyle()) !=-1){
							temp.add(mapLayer);
						} else if(mapLayer.getStyle() != null) {
							addVisibleAmlVectorGeometry(mapLayer);
						}
					}	
				}
			}
		}
		visibleAmlVectorGeometries.addAll(temp);
	}
	
	/**
	 * Linear search by name over measuredLayers; visibility is ignored.
	 */
	public boolean isMeasureLayer(String layerName){
		for (MapLayer layer : getMeasuredLayers()){
			if (layer.getName().equals(layerName)){
				return true;
			}
		}
		return false;
	}
	
	public List<MapLayer> getVisibleMeasureLayers(){
		List<MapLayer> measureList =new ArrayList<MapLayer>();
		for(int i=0; i<measuredLayers.size();i++){
			if(measuredLayers.get(i).isVisible()){
				measureList.add(measuredLayers.get(i));
			}
		}
		return measureList;
	}

	/**
	 * Returns false only when the named layer is already visible; an unknown name returns true and
	 * changes nothing.
	 */
	public boolean setMeasuredLayerVisible(String layerName){
		boolean result = true;
		for (MapLayer layer : measuredLayers){
			if (layer.getName().equals(layerName)){
				if (layer.isVisible()){
					result = false;
				}else{
					layer.setVisible(true);
				}
				break;
			}
		}
		return result;
	}
	
	/**
	 * A null or empty list hides every measure layer; otherwise layers are matched by name, not by
	 * object.
	 */
	public void setMeasureLayersVisible(List<MapLayer> visibleLayers){
        if (visibleLayers == null || visibleLayers.size() == 0){
            for (MapLayer layer : measuredLayers){
                layer.setVisible(false);
            }
        }else{
        	for (int i = 0; i < measuredLayers.size(); i++){
                // Each non-matching entry sets false until a match sets true and breaks, so the
                // final state is true only if some name matched. Example: given [A, B] and measure
                // layer B, A sets false, then B sets true.
                for (MapLayer layer : visibleLayers){
                    if (layer.getName().equals(measuredLayers.get(i).getName())){
                        measuredLayers.get(i).setVisible(true);
                        break;
                    }else{
                        measuredLayers.get(i).setVisible(false);
                    }
                }
        	}
        }
	}
	
	/**
	 * With withMeasure false, a group is skipped when its first layer has a measure type; the rest
	 * of its layers are not checked. Empty groups pass the filter but add nothing.
	 */
	public List<MapLayer> getAllLayers(boolean withMeasure) {
		List<MapLayer> layerList = new ArrayList<MapLayer>();
		for (int i=0; i<mapGroups.size();i++){	
			List<MapLayer> layers;
			if (withMeasure || ((layers = mapGroups.get(i).getLayers()) == null) || (layers.size() <=0) ||
					!layers.get(0).getType().toString().endsWith(MEASURE_LAYER_SUFFIX)){
				layerList.addAll(mapGroups.get(i).getLayers());
			}					
		}
		return layerList;
	}
	
	/**
	 * Walks backwards so remove(i) never shifts a layer that is still to be checked; only line,
	 * point and poly layers stay, and text layers are dropped.
	 */
	public List<MapLayer> getAllVectorLayers() {
		List<MapLayer> layers = getAllLayers(false);
		for (int i=layers.size()-1; i>=0; i--){
			switch (layers.get(i).getType()){
			case line_layer:
			case point_layer:
			case poly_layer:
				break;
			default:
				layers.remove(i);
				break;
			}
		}
		return layers;
	}
}
