/*
 * Single callback receiving a channel together with its group when an action fires.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Group;

public interface ActionListener {
    void onAction(Channel channel, Group group);
}
