/*
 * Reads the Android-extensions options from the compiler configuration and registers the matching
 * extension sets on the project. Parcel support and view extensions are chosen independently. When
 * no feature set is configured, both are registered. Only the view extensions receive the
 * experimental flag.
 */
package buildtools;

import com.intellij.mock.MockProject;
import java.util.EnumSet;
import java.util.Set;
import org.jetbrains.kotlin.android.synthetic.AndroidComponentRegistrar;
import org.jetbrains.kotlin.android.synthetic.AndroidConfigurationKeys;
import org.jetbrains.kotlin.android.synthetic.AndroidExtensionsFeature;
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar;
import org.jetbrains.kotlin.config.CompilerConfiguration;

/** Registers what the pre-1.8 registrar did; the 1.9.22 one only reports "no longer supported". */
public class AndroidExtensionsRegistrar implements ComponentRegistrar {
    @Override
    public void registerProjectComponents(MockProject project, CompilerConfiguration configuration) {
        AndroidConfigurationKeys keys = AndroidConfigurationKeys.INSTANCE;
        Set<AndroidExtensionsFeature> features = configuration.get(keys.getFEATURES());
        if (features == null) features = EnumSet.allOf(AndroidExtensionsFeature.class);
        // The flag is compared as text. Only a value equal to the string "true" turns it on; null,
        // "TRUE" or any other value leaves it off.
        boolean experimental = "true".equals(configuration.get(keys.getEXPERIMENTAL()));
        if (features.contains(AndroidExtensionsFeature.PARCELIZE))
            AndroidComponentRegistrar.Companion.registerParcelExtensions(project);
        if (features.contains(AndroidExtensionsFeature.VIEWS))
            AndroidComponentRegistrar.Companion.registerViewExtensions(configuration, experimental, project);
    }
}
