/*
 * Draws a rounded, filled panel holding text, which may span several lines, at a given top-left
 * point. Setting the text or a width rebuilds the rectangle at the origin, with its height taken
 * from the line count and its width from the larger of the minimum width and the panel width.
 * drawOnScreen then moves the rectangle to the requested corner and draws the background and the
 * centered text. Panels sort by priority: those with a priority come first in ascending order, and
 * those without come last.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.libs.commons.graphics.TextOnCanvasHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class OnScreenInfoPanel implements Comparable<OnScreenInfoPanel> {
	private static final float panelOvalRadiusDefault = 4;
	private static final int textColorDefault = Color.BLACK;
		
	/**
	 * Holds pixels: setMinWidth converts from dip, while setMinWidthInPix stores the value as
	 * given; null means no minimum.
	 */
	private Float dipMinWidth;
	
	private final int backgroundColor; 
	private final int textSizePix;
	
	private final float dipPanelOvalRadius;
	
	private Paint backgroundPaint;
	private Paint textPaint;
	
	private Integer textColor;	
	private String textToDraw;
	private Integer priority = null;
	
	private float dipInfoPanelWidth = 0;
	
	private RectF rectToDraw;
	/**
	 * Last corner the rectangle was moved to; it is reset to null whenever the rectangle is
	 * rebuilt, so the next draw moves the new rectangle even to the same corner.
	 */
	private MapPoint panelsCoord; 
	private RectF textRect; 
	
	private final DisplayMetrics metrics;
	
	OnScreenInfoPanel(Context viewContext) {
        this.metrics = viewContext.getResources().getDisplayMetrics();
        dipPanelOvalRadius = calculateDipValue(panelOvalRadiusDefault);
        
        Resources res = viewContext.getResources();
        backgroundColor = res.getColor(R.color.info_panels_background_color);        
        textSizePix = res.getDimensionPixelSize(R.dimen.info_panels_text_size_default);            
	}
	
	/**
	 * Returns 0 when the panel has no rectangle or no text, since such a panel takes up no space.
	 */
	float getBottom(){
		float result = 0;
		if (rectToDraw != null && !StringUtils.isNullOrEmpty(textToDraw)){
			result = rectToDraw.bottom;
		}
		return result;
	}
	
	
	public Integer getPriority(){
		return priority;
	}
	
	public void setPriority(Integer priority){
		this.priority = priority;
	}
	
	public void setMinWidth(float minWidth){
		dipMinWidth = calculateDipValue(minWidth);
		recalculateRectSize();
	}
	
	public void setMinWidthInPix(float minWidthPix){
		dipMinWidth = minWidthPix;
		recalculateRectSize();
	}
	
	public void setTextColor(Integer textColor){
		this.textColor = textColor;
		clearTextPaint();
	}
	
	/**
	 * Skips the move when the corner is unchanged; offsetTo keeps the width and height and moves
	 * only the left and top edges.
	 */
	private void setPosition(MapPoint newCoord){		
		if (rectToDraw != null && !MapPoint.equals(newCoord, panelsCoord)){
			rectToDraw.offsetTo((float)newCoord.x, (float)newCoord.y);			
			panelsCoord = new MapPoint(newCoord);
		}	
	}
	
	public void setText(String text){
		this.textToDraw = text;
		if (text != null){
			recalculateRectSize();
			
			// Measured with the current text paint and used by drawOnScreen to center the text
			// inside the rectangle.
			textRect = new RectF(TextOnCanvasHelper.calculateBoundsOfLabel(text, getTextPaint()));
			panelsCoord = null;
		}
	}
	
	void setPanelWidth(float width){
		if (dipInfoPanelWidth != width){
			dipInfoPanelWidth = width;
			recalculateRectSize();
		}
	}
		
	/**
	 * For example, a minimum of 100 with a panel width of 80 gives 100.
	 */
	float getWidth() {
		return dipMinWidth != null ? (dipMinWidth > dipInfoPanelWidth ? dipMinWidth : dipInfoPanelWidth) : dipInfoPanelWidth ;			
	}
		
	private void recalculateRectSize(){
		if (textToDraw!=null){
			// One line more than the number of newlines, so "a\nb" gives 2 lines and a height of
			// 2.4 text sizes, which leaves a line spacing of 1.2.
			int numberOfLines = StringUtils.countOccurrences(textToDraw, "\n") + 1;
			// Built at (-1,-1); setPosition moves it to the requested corner on the next draw.
			rectToDraw = new RectF(-1, -1, getWidth(), textSizePix * numberOfLines * 1.2f);
			panelsCoord = null;
		}
	}
	
	public void drawOnScreen(Canvas canvas, MapPoint leftTop){
		if (this.textToDraw != null) {			
			if (rectToDraw != null){
				setPosition(leftTop);				
				canvas.drawRoundRect(rectToDraw, dipPanelOvalRadius, dipPanelOvalRadius, getBackgroundPaint());				
				TextOnCanvasHelper.drawMultilineText(canvas, textToDraw, rectToDraw.centerX() - textRect.width() / 2f, rectToDraw.centerY() + textRect.height() / 2f, true, getTextPaint());				
			}
		}			
	}
	
	private Paint getBackgroundPaint(){
		if (backgroundPaint==null){
			backgroundPaint = new Paint();
			backgroundPaint.setColor(backgroundColor);
			backgroundPaint.setStyle(Paint.Style.FILL);
			backgroundPaint.setAntiAlias(true);
		}
		return backgroundPaint;
	}		
	
	private void clearTextPaint(){
		textPaint = null;
	}
	
	private Paint getTextPaint(){
		if (textPaint == null){
			textPaint = new Paint();
			textPaint.setTextSize(textSizePix);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAntiAlias(true);
		}	
		// The color is applied on every call, so an existing paint picks up the current color;
		// setTextColor also drops the paint, so the next call builds a new one.
		textPaint.setColor(textColor==null?textColorDefault:textColor);
		return textPaint;
	}
	
	private float calculateDipValue(float value) {
		return metrics != null ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics) : value;
	}

	@Override
	public int compareTo(OnScreenInfoPanel another) {
		int result;
		if (priority==null && another.priority==null) {result = 0;}
		else if (priority != null && another.priority==null) {result = -1;}
		else if (priority==null && another.priority != null) {result = 1;}			
		else {result = priority - another.priority;}
		
		return result;
	}

}
