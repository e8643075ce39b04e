/*
 * Marker type for views a Presenter can hold; it declares no methods.
 */
package com.callazo.carimbaai.presenter;

public interface PresenterView {
}
