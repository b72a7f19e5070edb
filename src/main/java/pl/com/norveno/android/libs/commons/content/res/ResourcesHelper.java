package pl.com.norveno.android.libs.commons.content.res;

import android.content.Context;

/**
 * Looks up resources by name.
 */
public final class ResourcesHelper {

	private ResourcesHelper() {
	}

	/**
	 * The string named after the enum's class and constant, e.g. AreaUnits_HA; null when there is
	 * none.
	 */
	public static String getStringForEnum(Context context, Enum<?> enumValue) {
		String name = enumValue.getDeclaringClass().getSimpleName() + "_" + enumValue.name();
		int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return resId == 0 ? null : context.getString(resId);
	}
}
