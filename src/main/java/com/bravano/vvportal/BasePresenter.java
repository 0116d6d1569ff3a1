package com.bravano.vvportal;

public interface BasePresenter {
    void subscribe();

    void unsubscribe();
}
