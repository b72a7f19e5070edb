/*
 * Creates random SLD rules with point, line or polygon symbolizers, built from fixed sizes and
 * random colours, marks and dash patterns. Each public method creates a new Rule, adds one or two
 * symbolizers that share the rule's title and scale range, and returns it. One Random instance,
 * made in the constructor, supplies every choice. Every random colour is fully opaque because it
 * is built with Color.rgb.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.graphics.Color;

import java.util.Random;

import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer.Marks;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.ShapeSymbols;
import pl.com.norveno.android.sld.Stroke;

/**
 * Class generator of default styles. 
 * To generate point/line/polygon style use generateRandomPointStyle/generateRandomLineStyle/generateRandomPolygonStyle methods.
 */
public class StyleRandomizer {
    private static final String POINT_STYLE_NAME = "points";
    private static final int DEFAULT_POINT_SIZE=30;
    
    private static final String LINE_STYLE_NAME = "lines";
    private static final int DEFAULT_STROKE_WIDTH=3;
    /**
     * Dash and gap are both DEFAULT_PATTERN_SIZE, so the pattern is {30, 30}. Naming the class
     * lets this line refer to a constant declared further down.
     */
    private static final float[] DEFAULT_DASHED_LINE_ARRAY = new float[]{StyleRandomizer.DEFAULT_PATTERN_SIZE,StyleRandomizer.DEFAULT_PATTERN_SIZE};

    private static final String POLYGON_STYLE_NAME = "polygons";
    private static final int DEFAULT_PATTERN_SIZE=30;
    /**
     * Added to the point size for the halo symbolizer: 30 + 8 gives 38.
     */
    private static final int DEFAULT_HALO_SIZE=8;

    /**
     * Shared by all methods, so a sequence of calls draws from one stream of values.
     */
    private Random random;

    public StyleRandomizer() {
        super();
        random = new Random();
    }

    public Rule generateRandomPointStyle() {
        Rule rule = new Rule();
        rule.setTitle(POINT_STYLE_NAME);

        Marks randomMark = getRandomMark();

        //Halo
        boolean showHalo = (random.nextInt(3)==2);
        if (showHalo) { 
        		// The halo uses the same mark as the main point but its own colour, and it is
        		// added to the rule before the main point symbolizer.
        		PointSymbolizer symbolizerHalo=new PointSymbolizer(rule.getTitle(),rule.getMinScale(),rule.getMaxScale()); 
            symbolizerHalo.setPointColor(getRandomColor()); 
            symbolizerHalo.setPointStyle(randomMark); 
            symbolizerHalo.setPointSize(DEFAULT_POINT_SIZE+DEFAULT_HALO_SIZE,null); 
            rule.addPointSymbolizer(symbolizerHalo); 
        } 
        //Point
        PointSymbolizer symbolizer = new PointSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
        symbolizer.setPointStyle(randomMark);
        symbolizer.setPointColor(getRandomColor());
        symbolizer.setPointSize(DEFAULT_POINT_SIZE, null);
        rule.addPointSymbolizer(symbolizer);
        
        return rule;
    }

    public Rule generateRandomLineStyle() {
        Rule rule = new Rule();
        rule.setTitle(LINE_STYLE_NAME);
        
        boolean dashedLine = false;

        // Values 0 and 1 give a solid line (half of cases), 2 gives a dashed line, and 3 gives a
        // dashed line over an extra solid line.
        int lineStyle = random.nextInt(4);
        
        if (lineStyle == 3){//underline
        	Stroke stroke;
        	// The extra line has its own colour and the same width of 3, and no dash array is set
        	// on it. It is added before the main symbolizer.
        	LineSymbolizer symbolizerHalo = new LineSymbolizer(rule.getTitle(),rule.getMinScale(),rule.getMaxScale());
			stroke = new Stroke();
			stroke.setStrokeColor(getRandomColor());
			stroke.setStrokeWidth((float)DEFAULT_STROKE_WIDTH);
			symbolizerHalo.setStroke(stroke);
			rule.addLineSymbolizer(symbolizerHalo);
			dashedLine=true;
        } 
        else if (lineStyle == 2) {//dashed~
        	dashedLine=true;
        }

        LineSymbolizer symbolizer = new LineSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
        Stroke stroke = new Stroke();
        stroke.setStrokeWidth((float)DEFAULT_STROKE_WIDTH);
        stroke.setStrokeColor(getRandomColor());
        if (dashedLine){
        	stroke.setStrokeDashArray(DEFAULT_DASHED_LINE_ARRAY);
        }
        else{
        	// Solid lines still set the dash array explicitly, to Stroke's default.
        	stroke.setStrokeDashArray(Stroke.defaultStrokeDashArray);
        }
        symbolizer.setStroke(stroke);
        rule.addLineSymbolizer(symbolizer);

        return rule;
    }

    public Rule generateRandomPolygonStyle() {
        Rule rule = new Rule();
        rule.setTitle(POLYGON_STYLE_NAME);

        // Uses the same four-way split as line styles: 2 makes the outline dashed, and 3 also adds
        // an undashed outline symbolizer.
        int strokeStyle = random.nextInt(4);
       
        boolean dashedLine = false;
        
        if (strokeStyle == 3){//underline
        	Stroke stroke;
			PolygonSymbolizer symbolizerHalo = new PolygonSymbolizer(rule.getTitle(),rule.getMinScale(),rule.getMaxScale());
			stroke = new Stroke();
			stroke.setStrokeColor(getRandomColor());
			stroke.setStrokeWidth((float)DEFAULT_STROKE_WIDTH);
			symbolizerHalo.setStroke(stroke);
			rule.addPolygonSymbolizer(symbolizerHalo);
			dashedLine=true;
        }
        else if (strokeStyle == 2) {//dashed~
        	dashedLine=true;
        }
        
        PolygonSymbolizer symbolizer = new PolygonSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
        // Fill is chosen separately: 3 gives a pattern of a random shape, 2 gives no fill, and 0
        // or 1 give a solid fill (half of cases).
        int fillStyle = random.nextInt(4);
        if (fillStyle == 3){//pattern
        	Fill fill = new Fill();
            // The shape symbol is stored as its enum constant name through toString.
            fill.setFillMark(getRandomShapeSymbol().toString());
            fill.setGraphicsFillSize((float)DEFAULT_PATTERN_SIZE);
            fill.setFillMarkStrokeWidth((float)DEFAULT_STROKE_WIDTH);
            fill.setFillMarkStrokeColor(getRandomColor());
            symbolizer.setFill(fill);
        }
        else if (fillStyle == 2) {//transparent~
        	symbolizer.setFill(null);
        }
        else{//solid~
        	Fill fill = new Fill();
            fill.setFillColor(getRandomColor());
            // Solid fills use opacity 130 with a random colour.
            fill.setFillOpacity(130);
            symbolizer.setFill(fill);
        }
        
        Stroke stroke = new Stroke();
        stroke.setStrokeWidth((float)DEFAULT_STROKE_WIDTH);
        stroke.setStrokeColor(getRandomColor());
        if (dashedLine){
        	stroke.setStrokeDashArray(DEFAULT_DASHED_LINE_ARRAY);
        }
        else{
        	stroke.setStrokeDashArray(Stroke.defaultStrokeDashArray);
        }
        symbolizer.setStroke(stroke);
        rule.addPolygonSymbolizer(symbolizer);

        return rule;
    }

    private int getRandomColor() {
        return Color.rgb(
                random.nextInt(256),
                random.nextInt(256),
                random.nextInt(256));
    }

    private Marks getRandomMark() {
        Marks[] marks = new Marks[]{
                Marks.CIRCLE_WITH_FILL,
                Marks.CROSS,
                Marks.SQUARE,
                Marks.STAR,
                Marks.TRIANGLE,
                Marks.X
        };
        
        // Each of the six marks has the same chance.
        return marks[this.random.nextInt(marks.length)];
    }
    
    private ShapeSymbols getRandomShapeSymbol(){
    	// Picks from every ShapeSymbols constant, so new constants become possible pattern shapes
    	// automatically.
    	ShapeSymbols[] shapeSymbols = ShapeSymbols.values();
    	return shapeSymbols[random.nextInt(shapeSymbols.length)];
    	
    }
}
