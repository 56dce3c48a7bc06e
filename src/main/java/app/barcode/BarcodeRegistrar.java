package app.barcode;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.vision.barcode.internal.BarcodeDetector;
import com.google.mlkit.vision.barcode.internal.BarcodeScannerImpl;

public final class BarcodeRegistrar implements ComponentFactory {
    public static final BarcodeRegistrar INSTANCE = new BarcodeRegistrar();

    private BarcodeRegistrar() {
    }

    @Override
    public final Object create(ComponentContainer container) {
        // Each call builds a new instance, handing it whatever the container resolves for BarcodeDetector.
        return new BarcodeScannerImpl(container.get(BarcodeDetector.class));
    }
}
