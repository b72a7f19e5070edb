/*
 * Checks, under Robolectric, that the shipped configuration type is the expected one, and that
 * switching the shared AppProperties instance between projects sets the current project name, its
 * EPSG code and the vector and metadata database paths under the projects directory. The instance
 * is created only when absent, and it is initialised with initProperties before any project
 * change.
 */
package pl.com.norveno.android.libs.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.InitConfigType;

@RunWith(RobolectricTestRunner.class)
public class AppPropertiesTest {

	@Test
	public void changeProjectKeepsItsEpsgAndDatabasePaths() {
		Context ctx = RuntimeEnvironment.getApplication();
		// the pinned number of libs.R.string.init_config_type resolves to the shipped resource
		assertEquals(InitConfigType.TYPE_MLAS, InitConfigType.getCurrentConfig(ctx));

		// The instance is process-wide, so another test in the same run may already have made it;
		// it is created only when missing.
		if (AppProperties.getInstance() == null) {
			AppProperties.initInstance(ctx);
		}
		AppProperties props = AppProperties.getInstance();
		props.initProperties(ctx);
		props.changeProject(ctx, "main", 2180);

		// Both the current EPSG and the per-project lookup must give back the code passed in.
		assertEquals(2180, props.getProjectEpsg());
		assertEquals(2180, props.getCrsForProject("main"));
		assertEquals("main", props.getCurrentProjectName());
		// Each project's database files sit in a folder named after it under the projects path, so
		// every project keeps its own pair.
		File projectDir = new File(props.getProjectsPath(), "main");
		assertEquals(new File(projectDir, AppProperties.VECTOR_DB_FILE).getAbsolutePath(), props.getVectorDbPath());
		assertEquals(new File(projectDir, AppProperties.META_DB_FILE).getAbsolutePath(), props.getMetaDbPath());

		// without an EPSG the project's prj file gives it back
		props.changeProject(ctx, "other", 4326);
		// Switching to "other" first means "main" cannot keep 2180 from the previous call; the
		// code must come from the project itself.
		props.changeProject(ctx, "main");
		assertEquals(2180, props.getProjectEpsg());
		assertTrue(props.getVectorDbPath().startsWith(projectDir.getAbsolutePath()));
	}
}
