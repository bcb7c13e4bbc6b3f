/*
 * Checks the mapper interfaces found under a scan package, first against shared rules and then
 * against every MapperCodeValidator. validate first adds the Spring context's validator beans to
 * the list given to the constructor. getMapperClasses then reads and loads the class files under
 * the package. Each class must directly implement BaseCrudMapper and have a name ending in Mapper
 * before validateMethod hands each of its declared methods to the validators. The first failing
 * class stops the run with a RuntimeException.
 */
package sog.base.service.validator.spi.defaults;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.util.ClassUtils;

import sog.base.service.repository.mapper.BaseCrudMapper;
import sog.base.service.validator.spi.MapperCodeValidator;
import sog.base.service.validator.spi.MapperCodeValidatorHandler;

@Slf4j
public class AbstractMapperCodeValidatorHandler implements MapperCodeValidatorHandler {

    private final String BASE_MAPPER = BaseCrudMapper.class.getName();

    private final String SUFFIX = "Mapper";

    /**
     * Starts as the constructor's list and has the context's validator beans appended on each
     * validate call, so it must be a mutable list.
     */
    private final List<MapperCodeValidator> mapperCodeValidatorList;
    private final ApplicationContext applicationContext;

    public AbstractMapperCodeValidatorHandler(ApplicationContext applicationContext, List<MapperCodeValidator> mapperCodeValidatorList) {
        this.mapperCodeValidatorList = mapperCodeValidatorList;
        this.applicationContext = applicationContext;
    }

    @Override
    public void validate(Validator validator, Object mapperScanObject) {
        Map<String, MapperCodeValidator> validatorBeanMap = applicationContext.getBeansOfType(MapperCodeValidator.class);
        for (MapperCodeValidator mapperCodeValidator : validatorBeanMap.values()) {
            mapperCodeValidatorList.add(mapperCodeValidator);
        }
        List<Class> classes = getMapperClasses(mapperScanObject);
        for (Class clazz : classes) {
            boolean isHeritBaseCrudMapper = false;
            // Only directly declared interfaces are checked, compared by name, so a mapper
            // reaching BaseCrudMapper through another interface is rejected.
            for (Class interfaceClass : clazz.getInterfaces()) {
                if (BaseCrudMapper.class.getName().equals(interfaceClass.getName())) {
                    isHeritBaseCrudMapper = true;
                    break;
                }
            }
            if (!isHeritBaseCrudMapper) {
                String msg = MessageFormat.format("Mapper:{0} 必须继承 {1}", clazz.getName(), BASE_MAPPER);
                log.error(msg);
                throw new RuntimeException(msg);
            }

            if (!clazz.getName().endsWith(SUFFIX)) {
                String msg = MessageFormat.format("Mapper:{0} 必须以{1}结尾", clazz.getName(), SUFFIX);
                log.error(msg);
                throw new RuntimeException(msg);
            }
            validateMethod(validator, clazz);

        }


    }


    private void validateMethod(Validator validator, Class clazz) {

        // getDeclaredMethods leaves out methods inherited from BaseCrudMapper, so only the
        // mapper's own methods reach the validators.
        Method[] methods = clazz.getDeclaredMethods();

        for (Method method : methods) {

            for (MapperCodeValidator mapperCodeValidator : mapperCodeValidatorList) {
                mapperCodeValidator.validate(validator, method);
            }

            log.info(MessageFormat.format(">>>>>>>>>>>>>>>>>>>>>>>>Mapper:{0},方法{1}校验完成<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<",
                    method.getDeclaringClass().getName(), method.getName()));
        }

    }


    private List<Class> getMapperClasses(Object mapperScanObject) {
        List<Class> classList = new ArrayList<>();


        // A String is taken as the package name; a Class gives its own package instead, and that
        // class is left out of the result.
        String mapperScanPackage = mapperScanObject.toString();
        String ingoreClassName = "";
        // 因为mapperScanPackage有可能是类的形式
        if (mapperScanObject instanceof Class) {
            Class targetClass = Class.class.cast(mapperScanObject);
            mapperScanPackage = targetClass.getPackage().getName();
            ingoreClassName = targetClass.getName();
        }

        Environment environment = new StandardEnvironment();

        String packagePath = ClassUtils.convertClassNameToResourcePath(environment.resolveRequiredPlaceholders(mapperScanPackage));
        ResourcePatternResolver resourcePatternResolver = ResourcePatternUtils.getResourcePatternResolver(null);
        String packageSearchPath = "classpath*:" + packagePath + "/**/*.class";

        try {
            Resource[] resources = resourcePatternResolver.getResources(packageSearchPath);
            CachingMetadataReaderFactory factory = new CachingMetadataReaderFactory();
            for (Resource resource : resources) {
                MetadataReader metadataReader = factory.getMetadataReader(resource);

                ClassMetadata classMetadata = metadataReader.getClassMetadata();
                if (!classMetadata.getClassName().equals(ingoreClassName)) {
                    // Every class file found is loaded, not only interfaces, so any non-mapper
                    // class in the package fails the BaseCrudMapper check in validate.
                    Class clazz = ClassUtils.forName(classMetadata.getClassName(), null);
                    classList.add(clazz);
                }


            }
        } catch (IOException | ClassNotFoundException | LinkageError e) {
            // On failure the error is logged and the classes loaded so far are returned, so
            // validate goes on to check only that partial list.
            log.error(">>>>>>>>>>>>>>>>>>>>>>>>获取Mapper扫描的所有类发生错误", e);
        }
        return classList;
    }

}
