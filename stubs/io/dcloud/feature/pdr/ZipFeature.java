/*
 * Stand-in for the DCloud 5+ runtime (the host, served by no registry): its built-in Zip feature,
 * whose execute the app's MyZipFeature overrides.
 */
package io.dcloud.feature.pdr;

import io.dcloud.common.DHInterface.StandardFeature;

public class ZipFeature extends StandardFeature {
}
