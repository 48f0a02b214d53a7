// Stand-in server (standin): the services manager (Vault's economy is registered here).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public class StandinServicesManager implements ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new LinkedHashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<?> current = providers.get(service);
        // A new registration replaces the stored one when its priority is equal or higher, so only
        // one provider per service is kept, unlike Bukkit, which keeps all of them and returns the
        // highest-priority one.
        if (current == null || current.getPriority().compareTo(priority) <= 0) {
            providers.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }
}
