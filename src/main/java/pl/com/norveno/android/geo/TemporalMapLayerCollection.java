package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;

import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.BaseSymbolizer;

/**
 * Kolekcja warstw tymczasowych (do mechanizmu rysowania).
 */
public class TemporalMapLayerCollection {

    /**
     * A map buffer refresh is requested only when the changed geometry's extent intersects the
     * current view. Changes off screen, or before view settings exist, trigger nothing.
     */
    private class LayerOnChangeListener implements TemporalMapLayer.OnChangeListener {

        @Override
        public void onChange(TemporalMapLayer sender, TemporalMapLayer.OnChangeArgument arg) {
            MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
            if (mapViewSettings != null) {
                MapExtent mapExtent = mapViewSettings.getMapExtent();
                if (MapExtent.intersects(arg.geometryExtent, mapExtent)) {
                    mapComponent.setMapBufferNeedsRefresh(true);
                }
            }
        }
    }

    private boolean recycled = false;

    /**
     * Słuchacz zmiany referencyjnego systemu współrzędnych
     */
    private final MapComponent.OnMapChangeListener mapSchemaChangeListener = new MapComponent.OnMapChangeListener() {

        @Override
        public void onMapChange(int newMapCrs) {
            // mapSrid may be null, so the first notification always stores the new SRID.
            if (!NumberUtils.equals(mapSrid, Integer.valueOf(newMapCrs)))
                setMapSrid(newMapCrs);

        }
    };

    /**
     * Słuchacz zdarzenia zmiany w warstwie wektorowej
     */
    private final LayerOnChangeListener layerOnChangeListener;

    /**
     * Kontener warstw.
     */
    private final ArrayList<TemporalMapLayer> layers;

    private final MapComponent mapComponent;
    /**
     * SRID systemu współrzędnych definiujący onMap() w warstwach.
     */
    private Integer mapSrid;

    /**
     * Tworzy nową kolekcję warstw tymczasowych.
     */
    public TemporalMapLayerCollection(MapComponent mapComponent) {
        // Fails fast, because every refresh request and the listener registration go through
        // mapComponent.
        if (mapComponent == null)
            throw new IllegalArgumentException("Map component cannot be a null reference.");

        this.layerOnChangeListener = new LayerOnChangeListener();
        this.layers = new ArrayList<>();
        this.mapComponent = mapComponent;

        // Stays null until the first map change. Layer geometry is assumed to already be in that
        // first SRID, so it is not transformed.
        mapSrid = null;

        mapComponent.registerOnMapChangeListener(mapSchemaChangeListener);
    }

    /**
     * Tworzy i dodaje nową warstwę pamięciową do kolekcji i zwraca nowo
     * utworzoną warstwę.
     *
     * @param collectionType  Typ warstwy.
     * @param symbolizerRules Reguły warstwy.
     * @return Nowo utworzona, dodana warstwa.
     */
    public <G extends Geometry, T> MemoryMapLayer<G, T> addMemoryLayer(GeometryType collectionType, BaseSymbolizer symbolizerRules) {
        MemoryMapLayer<G, T> layer = new MemoryMapLayer<>(collectionType, symbolizerRules);
        addLayer(layer);
        return layer;
    }

    /**
     * Dodaje warstwę do kolekcji.
     *
     * @param layer Warstwa do dodania.
     * @return Indeks nowo dodanej warstwy.
     */
    public int addLayer(TemporalMapLayer layer) {
        // There is no duplicate check, so adding the same layer twice stores it twice. The
        // returned index shifts when an earlier layer is removed.
        layers.add(layer);
        int newLayerIndex = layers.size() - 1;
        layer.setOnChangeListener(layerOnChangeListener);
        return newLayerIndex;
    }

    /**
     * Czyści kolekcję warstw.
     */
    private void clear() {

        // A refresh is requested only if there was something to remove.
        if (layers.size() > 0) {

            layers.clear();
            mapComponent.setMapBufferNeedsRefresh(true);

        }
    }

    /**
     * Rysuje zawartość kolekcji warstw.
     *
     * @param amlDraw Kontekst rysowania.
     */
    public void draw(AMLDrawOnCanvas amlDraw) {
        // Layers are drawn in list order, so later layers are drawn after earlier ones. Hidden
        // layers are skipped.
        for (TemporalMapLayer layer : layers) {
            if (layer.isVisible())
                layer.draw(amlDraw);
        }
    }

    /**
     * Pobiera warstwę z podanego indeksu.
     *
     * @param index Indeks szukanej warstwy.
     * @return Warstwa tymczasowa.
     */
    public TemporalMapLayer getLayer(int index) {
        // An index outside 0..size()-1 throws IndexOutOfBoundsException.
        return layers.get(index);
    }

    /**
     * Wskazuje indeks w kontenerze warstwy.
     *
     * @param layer Warstwa, której indeks ma być zwrócony.
     * @return Indeks znalezionej warstwy lub wartość -1, jeśli warstwa nie
     * istnieje w kontenerze.
     */
    public int indexOf(TemporalMapLayer layer) {
        return layers.indexOf(layer);
    }

    /**
     * Wskazuje, czy kontener został wyczyszczony.
     *
     * @return true - w przypadku gdy kontener został wyczyszczony lub przez
     * czas internalizacji; false - w każdym innym wypadku
     */
    public boolean isRecycled() {
        return recycled;
    }

    /**
     * Usuwa warstwę z kontenera.
     *
     * @param layer Warstwa przeznaczona do usunięcia.
     * @return true - podczas gdy warstwa została usunięta; false - w każdym
     * innym przypadku
     */
    public boolean removeLayer(TemporalMapLayer layer) {
        // The listener is detached before the removal check, so a layer not in this collection
        // still loses its listener.
        layer.setOnChangeListener(null);

        boolean removed = layers.remove(layer);
        // Removing a layer that is not present requests no refresh.
        if (removed)
            mapComponent.setMapBufferNeedsRefresh(true);
        return removed;
    }

    /**
     * Wskazuje liczbę warstw w kontenerze.
     *
     * @return Liczba warstw w kontenerze.
     */
    public int size() {
        return layers.size();
    }

	/*
     * Private utility functions
	 */

    /**
     * Ustawia nowy schemat geometrii onMap().
     *
     * @param newMapSrid Nowa wartość SRID.
     */
    private void setMapSrid(Integer newMapSrid) {
        // Changing from 2180 to 3857 builds SRSTransformation(2180, 3857) and applies it to every
        // layer.
        if (newMapSrid == null)
            throw new IllegalArgumentException("Unexpected null value for schema SRID.");

        // Zapamiętwanie schematu geometrii startowej
        Integer oldMapSrid = mapSrid;

        // Zmiana schematu geometrii onMap() dla warstw.
        mapSrid = newMapSrid;

        // Jeśli zmiana nie dotyczyła geometrii startowej, to trzeba przekształcić
        // współrzędne.
        if (oldMapSrid != null) {
            // A transformation is built only when a previous SRID exists; the first SRID is just
            // recorded.
            SRSTransformation srsTransform = new SRSTransformation(oldMapSrid, newMapSrid);
            transformLayersGeometry(srsTransform);
        }
    }

    /**
     * Przekształca geometrię na mapie w poszczególnych warstawch.
     *
     * @param srsTransform Transformacja stosowana do geometrii warstw.
     */
    private void transformLayersGeometry(SRSTransformation srsTransform) {
        for (TemporalMapLayer layer : layers) {
            layer.transformGeometry(srsTransform);
        }
    }
}
