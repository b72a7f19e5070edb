/*
 * Draws the go-to point overlay on the map canvas. It draws a centred description label under each
 * go-to point visible in the current map extent. For the selected point, it draws an outlined
 * arrow from the screen centre toward the point and a flag at the point's screen position. All
 * sizes are given in dip and converted to pixels once, in the constructor, using the display
 * metrics of the map's app context. The arrow is stronger and wider when the target lies inside
 * the canvas, and fainter and thinner when it lies off-screen.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Point;

import java.util.Collection;

import pl.com.norveno.android.amldata.gotopoint.MLasGotoPoint;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;

public class MapViewGotoPointDrawing implements MapViewDrawing {

	private static final int GOTO_ARROW_COLOR = Color.parseColor("#4080FF");
	
	private static final int GOTO_FLAG_COLOR = Color.parseColor("#80B0FF");
	private static final float GOTO_FLAG_HEIGHT_DIP = 40.0f;
	
	private static final float GOTO_DISTANCE_TEXT_SIZE_DIP = 14.0f;
	private static final float INFO_TEXT_Y_OFFSET_DIP = 20.0f;
	
	private static final float GOTO_ARROW_IN_RANGE_STROKE_WIDTH_DIP = 7.0f;
	private static final float GOTO_ARROW_OUT_OF_RANGE_STROKE_WIDTH_DIP = 5.0f;
	/**
	 * Arrow head length, and the width of each barb, as a fraction of the arrow vector. Its square
	 * (1/16) places the tail notch.
	 */
	private static final float GOTO_ARROW_HEAD_FACTOR = 0.25f;
	/**
	 * Half-width of the arrow tail as a fraction of the arrow vector's length.
	 */
	private static final float GOTO_ARROW_BACK_FACTOR = 0.1f;
	/**
	 * Caps the arrow vector at 80% of the smaller screen-centre coordinate, so off-screen targets
	 * do not push the arrow past the canvas.
	 */
	private static final float GOTO_ARROW_TO_CANVAS_FACTOR = 0.8f;
	/**
	 * No arrow is drawn when the target is closer than this to the screen centre.
	 */
	private static final float GOTO_ARROW_MIN_DISTANCE_DIP = 32.0f;

	private static final int GOTO_ARROW_IN_RANGE_ALPHA = 255;
	private static final int GOTO_ARROW_OUT_OF_RANGE_ALPHA = 192;
	
	private final GotoPointMapComponent gotoPointComponent;
	private final MapComponent mapComponent;
	
	private Paint gotoArrowPaint;
	private float arrowInRangeStrokeWidthPix;
	private float arrowOutOfRangeStrokeWidthPix;
	private float gotoArrowMinDistancePix;
	
	private Paint gotoFlagFillPaint;
	private Paint gotoFlagStrokePaint;
	private Paint gotoDescriptionTextPaint;
	private Paint gotoPointInfoTextPaint;
	
	private float gotoFlagHeightPix;
	private float infoTextFontYOffset;
	
	public MapViewGotoPointDrawing(MapComponent mapComponent, GotoPointMapComponent gotoPointComponent) {
		this.mapComponent = mapComponent;
		this.gotoPointComponent = gotoPointComponent;
		
		initializeDrawing(mapComponent.getAppContext());
	}
	
	private void initializeDrawing(Context context) {
		DisplayMetrics dispMetrics = context.getResources().getDisplayMetrics();

		arrowInRangeStrokeWidthPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			GOTO_ARROW_IN_RANGE_STROKE_WIDTH_DIP, dispMetrics);
		arrowOutOfRangeStrokeWidthPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			GOTO_ARROW_OUT_OF_RANGE_STROKE_WIDTH_DIP, dispMetrics);
		gotoArrowMinDistancePix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			GOTO_ARROW_MIN_DISTANCE_DIP, dispMetrics);

		gotoArrowPaint = new Paint();
		gotoArrowPaint.setAntiAlias(true);
		gotoArrowPaint.setColor(GOTO_ARROW_COLOR);
		gotoArrowPaint.setStyle(Paint.Style.STROKE);

		gotoFlagFillPaint = new Paint();
		gotoFlagFillPaint.setAntiAlias(true);
		gotoFlagFillPaint.setColor(GOTO_FLAG_COLOR);
		gotoFlagFillPaint.setStyle(Paint.Style.FILL);
	
		gotoFlagHeightPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			GOTO_FLAG_HEIGHT_DIP, dispMetrics);
		
		float flagStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				2.0f, dispMetrics);
		gotoFlagStrokePaint = new Paint();
		gotoFlagStrokePaint.setAntiAlias(true);
		gotoFlagStrokePaint.setColor(Color.BLACK);
		gotoFlagStrokePaint.setStrokeWidth(flagStrokeWidth);

		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			GOTO_DISTANCE_TEXT_SIZE_DIP, dispMetrics);
		
		gotoDescriptionTextPaint = new Paint();
		gotoDescriptionTextPaint.setAntiAlias(true);
		gotoDescriptionTextPaint.setTextAlign(Paint.Align.CENTER);
		gotoDescriptionTextPaint.setTextSize(textSize);
		gotoDescriptionTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		gotoDescriptionTextPaint.setColor(Color.BLUE);
		gotoDescriptionTextPaint.setShadowLayer(1.0f, 2.0f, 2.0f, Color.WHITE);
		
		gotoPointInfoTextPaint = new Paint();
		gotoPointInfoTextPaint.setAntiAlias(true);
		gotoPointInfoTextPaint.setTextAlign(Paint.Align.LEFT);
		gotoPointInfoTextPaint.setTextSize(textSize);
		gotoPointInfoTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		gotoPointInfoTextPaint.setColor(Color.BLACK);
		gotoPointInfoTextPaint.setShadowLayer(1.0f, 2.0f, 2.0f, Color.WHITE);
		
		infoTextFontYOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				INFO_TEXT_Y_OFFSET_DIP, dispMetrics);
	}
	
	@Override
	public boolean isEnabled() {
		return gotoPointComponent.enableDrawing();
	}
	
	@Override
	public void drawOnCanvas(Canvas canvas) {
		// Checked again here so that calling this method directly still respects the component's
		// flag.
		if (isEnabled()) {
			MapViewSettings viewSettings = mapComponent.getMapViewSettings();
			drawGotoPointsLabels(canvas, viewSettings);

			MLasGotoPoint selectedGotoPoint = gotoPointComponent.getSelectedPoint();
			if (selectedGotoPoint != null){ 
				drawGoToArrowToPoint(canvas, viewSettings, selectedGotoPoint);
			}
		}
	}
	
	private void drawGotoPointsLabels(Canvas canvas, MapViewSettings viewSettings) {		
		Collection<MemoryMapLayerRow<Point, MLasGotoPoint>> pointsToDraw = gotoPointComponent.selectVisiblePointsInExtent(viewSettings.getMapExtent());

		if (pointsToDraw.size() > 0) {
			for (MemoryMapLayerRow<Point, MLasGotoPoint> row : pointsToDraw) {
				PointF screenPoint = viewSettings.screenCoordsFromMapCoords(row.geometry.getX(), row.geometry.getY());
				drawGoToPointDescription(canvas, screenPoint, row.tag.description);
			}
		}
	}

	private void drawGoToArrowToPoint(Canvas canvas, MapViewSettings viewSettings, MLasGotoPoint gotoPoint) {
		Point pointGeom = gotoPoint.geometry;
		PointF goToScreenPoint = viewSettings.screenCoordsFromMapCoords(pointGeom.getX(), pointGeom.getY());
		PointF screenCenter = viewSettings.getScreenCenter();

		// Screen-space distance; it decides whether the arrow is drawn and also serves as the
		// length used for clamping.
		float distanceToScreenCenter = (float) GeometryUtility.distance(screenCenter.x, screenCenter.y, goToScreenPoint.x, goToScreenPoint.y);
		
		if (distanceToScreenCenter >=  gotoArrowMinDistancePix){
			drawGoToPointArrow(canvas, viewSettings, goToScreenPoint, distanceToScreenCenter);
		}
		
		// The flag is drawn only when the point is on the canvas, and it is drawn independently of
		// the arrow.
		if (isScreenPointInMapCanvasRange(viewSettings, goToScreenPoint)) {
			drawGoToPointFlag(canvas, goToScreenPoint);
		}
	}
	
	private void drawGoToPointArrow(Canvas canvas, MapViewSettings viewSettings, PointF goToScreenPoint, float distanceToScreenCenter) {
		PointF screenCenter = viewSettings.getScreenCenter();
		PointF arrowVect = new PointF(goToScreenPoint.x - screenCenter.x, goToScreenPoint.y - screenCenter.y);

		// Example: with a centre at (540,960) the radius is 0.8*540=432. A target at (540,-1000)
		// gives the vector (0,-1960) and distance 1960, and the vector is scaled to (0,-432).
		float canvasRadius = GOTO_ARROW_TO_CANVAS_FACTOR * Math.min(screenCenter.x, screenCenter.y);
		boolean isPointInViewRange = isScreenPointInMapCanvasRange(viewSettings, goToScreenPoint);

		if (distanceToScreenCenter > canvasRadius) {
			arrowVect.set((arrowVect.x * canvasRadius) / distanceToScreenCenter, (arrowVect.y * canvasRadius) / distanceToScreenCenter);
		}

		float xArrowPoint =  screenCenter.x + arrowVect.x;
		float yArrowPoint =  screenCenter.y + arrowVect.y;
		
		Path arrowPath = new Path();
		
		// The path starts a notch at centre + v/16 (0.25*0.25). In the example that is (540,933).
		arrowPath.moveTo(
			screenCenter.x + arrowVect.x * GOTO_ARROW_HEAD_FACTOR * GOTO_ARROW_HEAD_FACTOR,
			screenCenter.y + arrowVect.y * GOTO_ARROW_HEAD_FACTOR * GOTO_ARROW_HEAD_FACTOR
		);
		
		// Vector v rotated by 90° and scaled by 0.1, giving the tail half-width. In the example it
		// is (43.2,0), so the tail corners sit at x=583.2 and x=496.8.
		float xArrowBack1Vect =  - arrowVect.y * GOTO_ARROW_BACK_FACTOR;
		float yArrowBack1Vect =  arrowVect.x * GOTO_ARROW_BACK_FACTOR;
				
		arrowPath.lineTo(screenCenter.x + xArrowBack1Vect, screenCenter.y + yArrowBack1Vect);

		// Base of the head, a quarter of v back from the tip. In the example the tip is (540,528)
		// and the base is (540,636).
		PointF arrowHeadBottom = new PointF(xArrowPoint - arrowVect.x * GOTO_ARROW_HEAD_FACTOR, yArrowPoint - arrowVect.y * GOTO_ARROW_HEAD_FACTOR);
		
		// Barb offset equals 0.25*(perpendicular − v). In the example it is (108,108), so the
		// barbs sit at (648,636) and, mirrored by (−y,x), at (432,636).
		float xArrowHead1Vect =  (-arrowVect.y - arrowVect.x) * GOTO_ARROW_HEAD_FACTOR;
		float yArrowHead1Vect =  ( arrowVect.x  - arrowVect.y) * GOTO_ARROW_HEAD_FACTOR;
		
		// Point one third of the way from the head base toward the barb, where the shaft meets the
		// head. In the example it is (576,636).
		arrowPath.lineTo((xArrowPoint + xArrowHead1Vect + 2 * arrowHeadBottom.x) / 3, (yArrowPoint + yArrowHead1Vect + 2 * arrowHeadBottom.y) / 3);
		arrowPath.lineTo(xArrowPoint + xArrowHead1Vect, yArrowPoint + yArrowHead1Vect);
		arrowPath.lineTo(xArrowPoint, yArrowPoint);
		arrowPath.lineTo(xArrowPoint - yArrowHead1Vect, yArrowPoint + xArrowHead1Vect);
		arrowPath.lineTo((xArrowPoint - yArrowHead1Vect + 2 * arrowHeadBottom.x) / 3, (yArrowPoint + xArrowHead1Vect + 2 * arrowHeadBottom.y) / 3);
		
		arrowPath.lineTo(screenCenter.x - xArrowBack1Vect, screenCenter.y - yArrowBack1Vect);
		arrowPath.close();
		
		// Strokes only the outline, because the paint style is STROKE.
		int drawAlpha = isPointInViewRange ? GOTO_ARROW_IN_RANGE_ALPHA : GOTO_ARROW_OUT_OF_RANGE_ALPHA;
		gotoArrowPaint.setAlpha(drawAlpha);

		gotoArrowPaint.setStrokeWidth(isPointInViewRange ? arrowInRangeStrokeWidthPix : arrowOutOfRangeStrokeWidthPix);
		
		// The saved state is restored in finally, so later drawings see an unchanged canvas even
		// if drawPath throws.
		int saveCount = canvas.save();
		float scaleFactor = 0.5f;
		float translateFactor = (1.0f - scaleFactor) / 2.0f;
		try {
			// Translating and then scaling by 0.5 about the centre maps each point p to centre +
			// 0.5*(p − centre) + 0.25*v. The arrow therefore spans from 25% to 75% of v, and the
			// stroke width is halved. In the example the drawn tip lands at y=636.
			canvas.translate(translateFactor * arrowVect.x, translateFactor * arrowVect.y);
			canvas.scale(scaleFactor, scaleFactor, screenCenter.x, screenCenter.y);

			canvas.drawPath(arrowPath, gotoArrowPaint);
		} finally {
		  canvas.restoreToCount(saveCount);
		}
	}

	/**
	 * True only when 0 ≤ x < canvasWidth and 0 ≤ y < canvasHeight. Negative or over-edge
	 * coordinates count as off-canvas.
	 */
	private boolean isScreenPointInMapCanvasRange(MapViewSettings viewSettings, PointF screenPoint) {
		return  (screenPoint.x < 0.0f)
				|| (screenPoint.y < 0.0f)
				|| (screenPoint.x >= viewSettings.canvasWidth)
				|| (screenPoint.y >= viewSettings.canvasHeight)  ? false : true;

	}

	private void drawGoToPointDescription(Canvas canvas, PointF goToScreenPoint, String pointDescription) {
		// The text is centred horizontally on the point, with its baseline 20 dip below it.
		canvas.drawText(pointDescription, goToScreenPoint.x, goToScreenPoint.y + infoTextFontYOffset, gotoDescriptionTextPaint);
	}
	
	private void drawGoToPointFlag(Canvas canvas, PointF gotoPoint) {
		float yFlagTop = gotoPoint.y - gotoFlagHeightPix;
		// The pennant reaches out to the right by height/2.5, which is 16 dip for a 40 dip flag.
		// Its tip sits halfway down that span.
		float pennonSize = gotoFlagHeightPix / 2.5f;
		
		Path path = new Path();
		path.moveTo(gotoPoint.x, yFlagTop);
		path.lineTo(gotoPoint.x + pennonSize, yFlagTop + pennonSize / 2.0f);
		path.lineTo(gotoPoint.x, yFlagTop + pennonSize);
		path.lineTo(gotoPoint.x, yFlagTop);
		path.close();
				
		canvas.drawPath(path, gotoFlagFillPaint);
		// Only the two slanted edges are outlined here; the mast line drawn next covers the
		// vertical edge.
		canvas.drawLine(gotoPoint.x, yFlagTop, gotoPoint.x + pennonSize, yFlagTop + pennonSize / 2.0f, gotoFlagStrokePaint);
		canvas.drawLine(gotoPoint.x + pennonSize, yFlagTop + pennonSize / 2.0f, gotoPoint.x, yFlagTop + pennonSize, gotoFlagStrokePaint);
		// maszt
		canvas.drawLine(gotoPoint.x, gotoPoint.y, gotoPoint.x, yFlagTop, gotoFlagStrokePaint);
	}

	@Override
	public String getTag() {
		// The tag shows up in the container's lookup log.
		return MapViewGotoPointDrawing.class.getSimpleName();
	}
}
