/*
 * Outcomes of catalogHomeSnapshotAction: PUBLISH when publishing, otherwise REFRESH_POLICY.
 */
package com.zennoza.player.painel;

public enum CatalogHomeSnapshotAction {
    PUBLISH,
    REFRESH_POLICY;
}
