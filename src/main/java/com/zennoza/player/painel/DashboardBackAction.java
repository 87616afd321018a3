/*
 * Back-press action kinds for the dashboard: ARM or CONFIRM.
 */
package com.zennoza.player.painel;

public enum DashboardBackAction {
    ARM,
    CONFIRM
}
