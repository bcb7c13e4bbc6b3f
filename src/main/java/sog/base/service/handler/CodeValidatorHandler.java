/*
 * Runs startup code-convention checks in two timed phases, the mapper layer first and then the
 * service layer, and logs each phase's elapsed seconds. The mapper phase finds beans marked with
 * @EnableSogService, recovers their real class, reads its @MapperScan and passes each scanned
 * marker class or package to the mapper handler. The service phase hands the whole check to the
 * service handler. The four collaborators are injected once through the constructor, and both
 * handlers receive the same Validator.
 */
package sog.base.service.handler;

import java.text.MessageFormat;
import java.util.Map;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;

import sog.base.service.annotation.EnableSogService;
import sog.base.service.validator.spi.MapperCodeValidatorHandler;
import sog.base.service.validator.spi.ServiceCodeValidatorHandler;

/**
 * 代码验证处理类
 */
@Slf4j
public class CodeValidatorHandler {

    private final Validator validator;

    private final ApplicationContext applicationContext;
    private final ServiceCodeValidatorHandler serviceCodeValidatorHandler;
    private final MapperCodeValidatorHandler mapperCodeValidatorHandler;

    public CodeValidatorHandler(Validator validator,
                                ApplicationContext applicationContext,
                                ServiceCodeValidatorHandler serviceCodeValidatorHandler,
                                MapperCodeValidatorHandler mapperCodeValidatorHandler) {
        this.validator = validator;
        this.applicationContext = applicationContext;
        this.serviceCodeValidatorHandler = serviceCodeValidatorHandler;
        this.mapperCodeValidatorHandler = mapperCodeValidatorHandler;
    }

    /**
     * Both phases run one after the other on the calling thread, mapper before service.
     */
    public void validate() {
        // 验证mapper层代码
        validateMapper();
        // 验证service层代码
        validateService();
    }

    /**
     * service代码规范验证
     */
    private void validateService() {
        log.info(">>>>>>>>>>>>>>>>>>>>>>>>开始：验证service代码规范<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        long beginTime = System.currentTimeMillis();
        serviceCodeValidatorHandler.validate(validator);
        // Milliseconds are divided by 1000 as floats for the log, so 1500 ms prints as 1.5 s.
        Long costMs = System.currentTimeMillis() - beginTime;
        log.info(MessageFormat.format(">>>>>>>>>>>>>>>>>>>>>>>>结束：service代码规范全部验证完毕,耗时:{0} s<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<", (float) costMs / (float) 1000));
    }

    /**
     * mapper代码规范验证
     */
    private void validateMapper() {
        log.info(">>>>>>>>>>>>>>>>>>>>>>>>开始：验证mapper代码规范<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        long beginTime = System.currentTimeMillis();
        // Keys are bean names. If the map is empty, no mapper check runs and only the start and
        // end lines are logged.
        Map<String, Object> beansMap = applicationContext.getBeansWithAnnotation(EnableSogService.class);
        for (String key : beansMap.keySet()) {
            Object bean = beansMap.get(key);
            //获取Class对象，类名含$时为代理类，需获取原始类才能读取@MapperScan注解
            Class clazz = AopUtils.getTargetClass(bean);
            try {
                //通过类名获取原始类
                if (clazz.getName().contains("$")) {
                    // Keeps the part of the name before the first "$", so a name like
                    // com.x.App$$Proxy loads com.x.App. If that class cannot be loaded, the catch
                    // below skips the bean without logging.
                    clazz = Class.forName(clazz.getName().substring(0, clazz.getName().indexOf("$")));
                }
                MapperScan mapperScan = (MapperScan) clazz.getAnnotation(MapperScan.class);
                // A marked class without @MapperScan gets only a hint in the log and contributes
                // no mapper checks.
                if (mapperScan == null) {
                    log.info(">>>>>>请将@EnableSogService注解在main方式所在的类上");
                    continue;
                }
                Class[] basePackageClasses = mapperScan.basePackageClasses();
                // basePackageClasses takes precedence, and basePackages is read only when no
                // classes are given. Each entry is validated separately.
                if (basePackageClasses == null || basePackageClasses.length == 0) {
                    String[] basePackages = mapperScan.basePackages();
                    if (basePackages == null) {
                        continue;
                    }
                    for (String basePackage : basePackages) {
                        mapperCodeValidatorHandler.validate(validator, basePackage);
                    }
                    continue;
                }
                for (Class basePackageClass : basePackageClasses) {
                    mapperCodeValidatorHandler.validate(validator, basePackageClass);
                }
            } catch (ClassNotFoundException e) {
                continue;
            }
        }
        Long costMs = System.currentTimeMillis() - beginTime;
        log.info(MessageFormat.format(">>>>>>>>>>>>>>>>>>>>>>>>结束：mapper代码规范全部验证完毕,耗时:{0} s<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<", (float) costMs / (float) 1000));
    }

}
