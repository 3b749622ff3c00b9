package melvotra.io.nativexfer;

import java.io.Serializable;

/** Proxy for an object that lives on the native side */
public abstract class ANativeObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // the native side's handle of the object; 0 for a proxy made here
    long d_handle;

    /**
     * Resolve the class which proxies this object
     *
     * @return the class which proxies this object
     */
    public abstract Class resolveNativeClass();
}
