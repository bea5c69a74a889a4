package bcy.vgca.jce.provider;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The "BC" provider that the signer registers: the services of BouncyCastle 1.46 under its name.
 * BouncyCastleProvider is final, so its entries are taken over instead of extended.
 */
public class vgcaProvider extends Provider {

    public vgcaProvider() {
        super(BouncyCastleProvider.PROVIDER_NAME, "1.46", "VGCA provider (BouncyCastle 1.46 services)");
        putAll(new BouncyCastleProvider());
    }
}
