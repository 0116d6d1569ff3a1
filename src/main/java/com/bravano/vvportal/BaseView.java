package com.bravano.vvportal;

public interface BaseView<T> {
    void setEpubView(T view);

    T getEpubView();
}
