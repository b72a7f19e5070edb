package pl.com.norveno.android.libs.proj4jtstransformation;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.PrecisionModel;

import org.rennetor.Proj4;

/**
 * JtsTransformation done by the PROJ library (through the org.rennetor wrapper). The systems are
 * given as PROJ.4 definitions, e.g. "+init=epsg:2180" or "+proj=utm +zone=34 ...".
 */
public class Proj4JtsTransformation extends JtsTransformation {

	private final Proj4 proj4;
	private final PrecisionModel precisionModel;

	public Proj4JtsTransformation(String srcDefinition, String dstDefinition,
			PrecisionModel precisionModel, int targetSRID) {
		super(precisionModel, targetSRID);
		this.precisionModel = precisionModel;
		this.proj4 = new Proj4(srcDefinition, dstDefinition);
	}

	@Override
	public Coordinate transform(Coordinate coordinate) {
		double[] x = new double[] { coordinate.x };
		double[] y = new double[] { coordinate.y };
		proj4.transform(x, y);
		Coordinate result = new Coordinate(x[0], y[0]);
		precisionModel.makePrecise(result);
		return result;
	}
}
