package com.selravel.marker;

/**
 * Has no methods; implementing it only tags a type.
 */
public interface CardMarker {
}
