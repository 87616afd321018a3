/*
 * Queries one endpoint for a record type before a nanosecond deadline.
 */
package com.zennoza.player;

import java.io.IOException;

public interface PublicDohQuery {
    DohAnswer query(PublicDohEndpoint endpoint, int type, long deadlineNanos) throws IOException;
}
