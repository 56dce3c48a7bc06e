package app.barcode;

import s4.i_2;

import u3.e_2;
import u3.h_2;

public final class BarcodeRegistrar implements h_2 {
    public static final BarcodeRegistrar INSTANCE = new BarcodeRegistrar();

    private BarcodeRegistrar() {
    }

    @Override
    public final Object a(e_2 container) {
        // Each call builds a new instance, handing it whatever the container resolves for i_2.
        return new com.google.mlkit.vision.barcode.internal.e_2(container.a(i_2.class));
    }
}
