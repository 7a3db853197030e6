package com.netflix.cloudutils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.netflix.client.VipAddressResolver;
import com.netflix.client.config.IClientConfig;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NiwsClientConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves vip address macros such as ${appName}:${port},${appName}:${port}
 * by replacing each ${key} with its value.
 *  
 * Valid keys:
 *  port or <port>
 *  securePort or <securePort>
 *  version or <version>
 *  appName or <appName>
 *  stack, <stack>, or any key in NETFLIX_STACK_KEYS
 *  Any other key is looked up in the configuration
 */
public class VipAddressUtils implements VipAddressResolver {
    private static ILog logger = LogManager.getLogger(VipAddressUtils.class);
    
    /**
     * The match is reluctant, so "${a}:${b}" yields the keys "a" and "b" rather than one match
     * spanning both.
     */
    private static final Pattern VIP_ATTRIBUTES_PATTERN = Pattern.compile("\\$\\{(.*?)\\}");
    private static final Set<String> STACK_KEYS = new HashSet<String>();
    
    private static final boolean inTest;
    
    static {
        STACK_KEYS.addAll(Arrays.asList(NetflixConfiguration.NETFLIX_STACK_KEYS));
        // Computed once at class load, and true in every environment other than prod.
        inTest = NetflixConfiguration.getEnvironmentEnum() != NetflixConfiguration.EnvironmentEnum.prod;
    }

    /**
     * Resolve the vip address pattern using the given values and the properties.
     * 
     * @param vipAddressMacro
     * @param appName
     * @param port
     * @param securePort
     */
    public static String resolveDeploymentContextBasedVipAddresses(String vipAddressMacro, String appName, Integer port, Integer securePort) {
        // The int stack is never prioritized through this overload.
        return resolveDeploymentContextBasedVipAddresses(vipAddressMacro, appName, port, securePort, null, false);
    }

    public static String resolveDeploymentContextBasedVipAddresses(String vipAddressMacro, String appName, Integer port, Integer securePort, String version) {
        return resolveDeploymentContextBasedVipAddresses(vipAddressMacro, appName, port, securePort, version, false);
    }

    /**
     * Resolve the vip address pattern using the given values and the properties.
     *
     * When the int stack is prioritized outside prod and resolving with it gives the same
     * address, the first address gets an int variant in front:
     *      foo -> foo-int,foo
     *      foo.bar: -> foo-int.bar:,foo.bar:
     *      foo.bar.com -> foo-int.bar.com,foo.bar.com
     *
     *      foo,bar -> foo-int,foo,bar
     */
    public static String resolveDeploymentContextBasedVipAddresses(String vipAddressMacro, String appName, Integer port, Integer securePort, String version, boolean prioritizeIntStack) {
        if (vipAddressMacro == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;

        // Each comma-separated address is resolved on its own. Surrounding spaces are removed by
        // replaceMacros. An empty macro gives one empty address and returns "".
        for (String address : vipAddressMacro.split(",")) {
            if (!first) {
                sb.append(",");
            }

            String resultWithIntStack = null;
            String resultWithRegularStack = null;

            // The int stack is only tried when it is requested and the environment is not prod.
            if (prioritizeIntStack && inTest) {
                //resolve with "int" used as the stack value
                resultWithIntStack = replaceMacros(address, appName, port, securePort, version, "int");
            }

            resultWithRegularStack = replaceMacros(address, appName, port, securePort, version, null);

            // If the address has no stack key, both resolutions are equal, and only the first
            // address gets "-int" inserted. If they differ, both are kept with the int one first.
            // For example, "foo-${stack}" with stack "test" gives "foo-int,foo-test".
            if (resultWithIntStack == null) {
                //Normal behavior:
                sb.append(resultWithRegularStack);
            } else if  (resultWithIntStack.equals(resultWithRegularStack)) {
                //If we get the same value, we follow the rule above about injecting or not int stack
                //the rule is to inject int stack only in the first one;
                if (first) {
                    sb.append(addIntStackToAddress(resultWithRegularStack));
                } else {
                    sb.append(resultWithRegularStack);
                }
            } else {
                //we have both;
                sb.append(resultWithIntStack + "," + resultWithRegularStack);
            }

            first = false;
        }

        return sb.toString();
    }

    private static final String addIntStackToAddress(String address) {
        int dotIndex = address.indexOf('.');

        String addressToAdd = null;

        // A name part must come before the dot or colon. Otherwise "-int" goes at the end, so
        // "foo" becomes "foo-int,foo". An empty address is returned unchanged.
        if (dotIndex >= 1) {//it has a first part that could be the "app" name
            addressToAdd = insertIntStackAt(address, dotIndex);
        } else {
            int portIndex = address.indexOf(':');

            if (portIndex >= 1) {//it has a first part that could be the "app" name
                addressToAdd = insertIntStackAt(address, portIndex);
            } else {
                addressToAdd = insertIntStackAt(address, address.length());
            }
        }

        if (addressToAdd != null) {
            return addressToAdd + "," + address;
        }

        return address;
    }

    private static final String insertIntStackAt(String address, int index) {
        // With the callers above, the index is 0 only for an empty address, and null tells the
        // caller to add nothing.
        if (index <= 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder(address);
        return sb.insert(index, "-int").toString();
    }

    /**
     * Replace constant ${key} with configured value.
     * 
     * @param macro
     * @param appName
     * @param port
     * @param securePort
     */
    private static String replaceMacros(String macro, String appName, Integer port, Integer securePort, String version, String swapStack) {
        String result = macro;

        Matcher matcher = VIP_ATTRIBUTES_PATTERN.matcher(result);

        // The matcher is rebuilt after every replacement because the string has changed. A value
        // that itself contains ${...} is resolved in a later pass.
        while (matcher.find()) {
            String att = matcher.group(1);
            
            logger.debug("att:" + matcher.group());
            logger.debug(", att key:" + att);
            logger.debug(", att value:" + NetflixConfiguration.getConfigInstance().getString(att));
            logger.debug("");

            String value = getKeyValue(att, appName, port, securePort, version, swapStack);

            // Every occurrence of this key is replaced at once, so a key repeated in the macro is
            // looked up only once.
            result = result.replace("${" + att + "}", value);

            matcher = VIP_ATTRIBUTES_PATTERN.matcher(result);
        }

        // Trimming drops the spaces left by splitting, so "a, b" resolves to "a" and "b".
        return result.trim();
    }

    /**
     * Resolve the vip address pattern using the properties only
     * 
     * @param vipAddressMacro
     */
    public static String resolveDeploymentContextBasedVipAddresses(String vipAddressMacro) {
        // appName, port, securePort and version are null here, so a macro using any of those keys
        // throws. Only stack and configured keys resolve.
        return resolveDeploymentContextBasedVipAddresses(vipAddressMacro, null, null, null, null);
    }

    @VisibleForTesting
    static String getPort(Integer port) {
        return (port == null ? null : port.toString());
    }

    static String getKeyValue(String key, String appName, Integer port, Integer securePort, String version) {
        return getKeyValue(key, appName, port, securePort, version, null);
    }

    @VisibleForTesting
    static String getKeyValue(String key, String appName, Integer port, Integer securePort, String version, String swapStack) {
        // "<port>" is treated the same as "port".
        if (key.startsWith("<") && key.endsWith(">")) {
            key = key.substring(1, key.length() - 1);
        }

        String result;

        // Built-in keys match case-insensitively. Keys in STACK_KEYS must match exactly.
        if (key.equalsIgnoreCase("appname")) {
            result = appName;
        } else if (key.equalsIgnoreCase("version")) {
            result = version;
        } else if (key.equalsIgnoreCase("stack") || STACK_KEYS.contains(key)) {
            // A swapped stack overrides the configured one. An unset configured stack becomes ""
            // instead of failing.
            if (swapStack != null) {
                result = swapStack;
            } else {
                result = NetflixConfiguration.getStack();
                if (result == null) result = "";
            }
        } else if (key.equalsIgnoreCase("port")) {
            result = getPort(port);
        } else if (key.equalsIgnoreCase("securePort")) {
            result = getPort(securePort);
        } else {
            result = NetflixConfiguration.getConfigInstance().getString(key);
        }

        // Any key that resolves to null throws, including a built-in whose argument was passed as
        // null.
        if (result == null) {
            throw new RuntimeException("Can't find configured replace value for key: [" + key + "]");
        }

        return result;
    }

    @Override
    public String resolve(String deploymentContextBasedVipAddressesMacro, IClientConfig niwsClientConfig) {
        // Unlike the static methods, an empty macro returns null here, not "".
        if (Strings.isNullOrEmpty(deploymentContextBasedVipAddressesMacro)) {
            return null;
        }

        String appName = (String) niwsClientConfig.getProperty(NiwsClientConfig.NiwsClientConfigKey.AppName);

        Object p = niwsClientConfig.getProperty(NiwsClientConfig.NiwsClientConfigKey.Port);

        Integer port = null;

        // The port may be configured as an Integer or a String. Any other type leaves it null. A
        // non-numeric String throws NumberFormatException.
        if (p instanceof Integer) {
            port = Integer.valueOf("" + p);
        } else if (p instanceof String) {
            port = Integer.valueOf(p.toString());
        }

        Object sp = niwsClientConfig.getProperty(NiwsClientConfig.NiwsClientConfigKey.SecurePort);

        Integer securePort = null;

        if (sp instanceof Integer) {
            securePort = Integer.valueOf("" + sp);
        } else if (sp instanceof String) {
            securePort = Integer.valueOf(sp.toString());
        }

        String version = (String) niwsClientConfig.getProperty(NiwsClientConfig.NiwsClientConfigKey.Version);


        String prioritizeIntStackValue = null;

        if(niwsClientConfig.getClientName() != null) {
            // The per-client property wins. The global one below is only read when the per-client
            // one is absent or the client has no name.
            prioritizeIntStackValue = NetflixConfiguration.getConfigInstance().getString(niwsClientConfig.getClientName() + ".niws.client.PrioritizeIntStack");
        }

        if (prioritizeIntStackValue == null) {
            prioritizeIntStackValue = NetflixConfiguration.getConfigInstance().getString("niws.client.PrioritizeIntStack");
        }

        boolean prioritizeIntStack = false;

        if (prioritizeIntStackValue != null) {
            // Only "true", in any letter case, turns prioritizing on.
            prioritizeIntStack = Boolean.valueOf(prioritizeIntStackValue);
        }

        return resolveDeploymentContextBasedVipAddresses(deploymentContextBasedVipAddressesMacro, appName, port, securePort, version, prioritizeIntStack);
    }
}
