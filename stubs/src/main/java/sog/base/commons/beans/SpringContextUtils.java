/* Stand-in for the maker's sog.base.commons library (not served by any registry): static access to the Spring context's beans. */
package sog.base.commons.beans;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContextUtils implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        SpringContextUtils.applicationContext = context;
    }

    /**
     * @throws NoSuchBeanDefinitionException where no bean, or more than one, has that type
     */
    public static <T> T getBean(Class<T> type) {
        return context().getBean(type);
    }

    /**
     * @return the bean of that name, or null where there is none
     */
    public static Object getBean(String name) {
        try {
            return context().getBean(name);
        } catch (NoUniqueBeanDefinitionException e) {
            throw e;
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    private static ApplicationContext context() {
        if (applicationContext == null) {
            throw new IllegalStateException("Spring context not set yet: " + SpringContextUtils.class.getName()
                    + " must be a bean of the running context");
        }
        return applicationContext;
    }
}
