/*
 * Declares a status code and a readiness flag for implementers to report.
 */
package com.MelbeRel.EnMesh;

public interface StatusHolder {
	public int getStatus();
	public boolean isReady();
}
