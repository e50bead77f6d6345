/*
 * Subclass of ORMLite's OrmLiteConfigUtil with no members of its own; it only inherits the
 * utility's behaviour.
 */
package com.bridavel.juicessh.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class RegenerateModels extends OrmLiteConfigUtil {
}
