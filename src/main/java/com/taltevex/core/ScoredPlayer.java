package com.taltevex.core;

import com.taltevex.data.InventoryData;

/** A player and their score in the board currently being ranked. */
record ScoredPlayer(InventoryData data, long value) {
}
