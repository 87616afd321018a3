/*
 * Computes the next focus index in the profile picker for a D-pad direction, moving across profile
 * tiles, the team entries under them and the trailing action buttons. teams flags which profiles
 * have a team entry and columns sets the row width. actionsUpTarget is where UP from the first
 * action lands.
 */
package com.zennoza.player.painel;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.NoWhenBranchMatchedException;

public final class ProfileNavigation {
    public static final int MAX_PROFILES = 6;
    public static final ProfileNavigation INSTANCE = new ProfileNavigation();

    private ProfileNavigation() {
    }

    public final int next(int current, Direction direction, List<Boolean> teams, int columns, int actionsUpTarget, int actionCount) {
        int step;
        Intrinsics.checkNotNullParameter(direction, "direction");
        Intrinsics.checkNotNullParameter(teams, "teams");
        int size = teams.size();
        // indexes from size * 2 on are the action buttons below the profile grid
        int actionsStart = size * 2;
        int teamOffset = 0;
        // In the action row, UP steps back and leaves the row from the first button, DOWN stops at
        // the last action, and LEFT and RIGHT keep the index.
        if (current >= actionsStart) {
            switch (direction) {
                case UP:
                    if (current == actionsStart) {
                        return actionsUpTarget;
                    }
                    return current - 1;
                case DOWN:
                    return Math.min(current + 1, (actionsStart + actionCount) - 1);
                default:
                    return current;
            }
        }
        // indexes from size to size * 2 - 1 are the team entries under each profile
        boolean onTeam = current >= size;
        // A team entry maps back to its profile, so LEFT or RIGHT from a team entry lands on a
        // neighbouring profile, not on a team entry.
        int profile = current % size;
        int perRow = Math.max(1, columns);
        int rowStart = (profile / perRow) * perRow;
        int last = size - 1;
        int rowEnd = Math.min(last, (rowStart + perRow) - 1);
        switch (direction) {
            case UP:
                if (!onTeam) {
                    if (profile >= perRow) {
                        // Example with 5 profiles and 3 columns: UP from 4 goes to 1, or to team
                        // entry 6 when teams[1] is true. UP in the top row keeps the index.
                        int above = profile - perRow;
                        if (teams.get(above).booleanValue()) {
                            teamOffset = size;
                        }
                        current = above + teamOffset;
                    }
                } else {
                    current = profile;
                }
                break;
            case DOWN:
                if (!onTeam && teams.get(profile).booleanValue()) {
                    current = profile + size;
                } else if ((rowStart + perRow) - 1 < last) {
                    current = Math.min(profile + perRow, last);
                } else {
                    current = actionsStart;
                }
                break;
            case LEFT:
            case RIGHT:
                step = direction == Direction.LEFT ? -1 : 1;
                // Movement is clamped to the current row, so RIGHT from profile 2 stays at 2.
                int target = RangesKt.coerceIn(profile + step, rowStart, rowEnd);
                if (target != profile) {
                    current = target;
                }
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return current;
    }

    public enum Direction {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }
}
