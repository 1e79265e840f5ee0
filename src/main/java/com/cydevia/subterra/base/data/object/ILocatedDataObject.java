package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.location.ILocation;

/**
 * The location extension of an object: the absolute location of the document it lives in.
 */
public interface ILocatedDataObject {

    ILocation getLocation();

    void setLocation(ILocation location);
}
