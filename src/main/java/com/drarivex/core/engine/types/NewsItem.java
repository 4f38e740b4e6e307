/*
 * Adds nothing to NewsItemBase except being Serializable with a fixed serialVersionUID.
 */
package com.drarivex.core.engine.types;

import com.drarivex.shared.engine.types.NewsItemBase;

import java.io.Serializable;

public class NewsItem extends NewsItemBase implements Serializable {

    private static final long serialVersionUID = 1L;

}
