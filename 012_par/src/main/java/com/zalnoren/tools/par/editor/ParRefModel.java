package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.spi.ComponentBase;

/**
 * Component implementation for catalog references
 */
public final class ParRefModel extends ComponentBase {

  /**
   * Every instance shares this component type, so only id tells two references apart.
   */
  private static final String TYPE = "com.zalnoren.tools.par.ref";

  private final String id;

  /**
   * Creates an instance of this class
   * @param aId the ID of the catalogs
   */
  public ParRefModel(String aId) {
    super(TYPE, null);
    this.id = aId;
  }

  /**
   * @see com.zalnoren.tools.builder.spi.ComponentBase#getImageDescription()
   */
  public ImageDescription getImageDescription() {
    return null;
  }

  /**
   * @see com.zalnoren.tools.builder.spi.ComponentBase#getLocation()
   */
  public String getLocation() {
    // The location prefixes the catalog id with "par:", so id "abc" gives "par:abc". The static
    // getLocation below returns the bare id instead.
    return "par:" + id;
  }

  /**
   * @see com.zalnoren.tools.builder.spi.ComponentBase#equals(java.lang.Object)
   */
  public boolean equals(Object aObj) {
    // Equality depends only on id. Anything that is not a ParRefModel, including null, is never
    // equal. id must be non-null, because it is dereferenced here.
    if (!(aObj instanceof ParRefModel)) {
      return false;
    }
    return this.id.equals(((ParRefModel) aObj).id);
  }

  /**
   * @see com.zalnoren.tools.builder.spi.ComponentBase#hashCode()
   */
  public int hashCode() {
    return id.hashCode();
  }

  /**
   * Get the reference (ID) for the specified component
   * @param aComp component model implementation
   * @return the ID of the catalog
   */
  public static String getLocation(ComponentModel aComp) {
    // aComp must be a ParRefModel, or the cast throws ClassCastException.
    return ((ParRefModel) aComp).id;
  }

}
