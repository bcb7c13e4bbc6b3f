/*
 * Runs each validator directly against fixture methods and asserts either that no exception is
 * thrown or that the message contains the expected rule text. It then drives the two default
 * handlers over fixture packages and context beans. Every validate call passes a null Validator.
 * Fixture methods are looked up by name, and typeCheck writes the EnableApiMethod annotation into
 * the static ServiceMethodCache before ApiMethodTypeValidator runs.
 */
package sog.base.service.validator;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;

import sog.base.api.annotation.EnableApiMethod;
import sog.base.api.enums.ApiMethodType;
import sog.base.fixture.OtherFixture;
import sog.base.service.fixture.Fixtures;
import sog.base.service.fixture.api.inner.service.InnerFixture;
import sog.base.service.fixture.api.outer.service.OuterFixture;
import sog.base.service.fixture.mapper.bad.NotCrudMapper;
import sog.base.service.fixture.mapper.badname.EntityDao;
import sog.base.service.fixture.mapper.good.GoodMapper;
import sog.base.service.fixture.service.DefaultFixture;
import sog.base.service.handler.ServiceMethodCache;
import sog.base.service.validator.spi.CodeValidator;
import sog.base.service.validator.spi.MapperCodeValidator;
import sog.base.service.validator.spi.ServiceCodeValidator;
import sog.base.service.validator.spi.defaults.DefaultMapperCodeValidatorHandler;
import sog.base.service.validator.spi.defaults.DefaultServiceCodeValidatorHandler;

/**
 * Each code-convention rule that the LOCAL start enforces, on small fixture classes.
 */
class CodeConventionRulesTest {

    /**
     * Takes the first declared method with that name, so fixture names must be unique within a
     * class. Inherited methods are not found, and a missing name throws IllegalArgumentException.
     */
    private static Method method(Class<?> type, String name) {
        return Arrays.stream(type.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst()
                .orElseThrow(IllegalArgumentException::new);
    }

    private static Method fixture(String name) {
        return method(Fixtures.Methods.class, name);
    }

    /**
     * Each name is checked on its own and tagged with as(name), so a failure shows which fixture
     * broke.
     */
    private static void passes(CodeValidator<Method> validator, String... methods) {
        for (String name : methods) {
            assertThatCode(() -> validator.validate(null, fixture(name))).as(name).doesNotThrowAnyException();
        }
    }

    /**
     * Only a substring of the message is matched, so a rule phrase can be expected without the
     * service and method names around it.
     */
    private static void fails(CodeValidator<Method> validator, String name, String message) {
        assertThatThrownBy(() -> validator.validate(null, fixture(name))).as(name).hasMessageContaining(message);
    }

    @Test
    void methodNamesStartWithAListedVerb() {
        // getPing on DefaultFixture passes while fetchPing fails, so "fetch" is not an accepted
        // leading verb.
        MethodNamingValidator validator = new MethodNamingValidator();
        assertThatCode(() -> validator.validate(null, method(DefaultFixture.class, "getPing"))).doesNotThrowAnyException();
        assertThatThrownBy(() -> validator.validate(null, method(Fixtures.RuleServiceImpl.class, "fetchPing")))
                .hasMessageContaining("方法:fetchPing 命名不规范");
        // interface (mapper) methods are public abstract, and follow the rule too
        fails(validator, "fetchCount", "方法:fetchCount 命名不规范");
        // compiler-made bridge methods follow no naming rule
        assertThatCode(() -> validator.validate(null, String.class.getMethod("compareTo", Object.class))).doesNotThrowAnyException();
    }

    @Test
    void mapperParameterAndReturnTypes() {
        MapperMethodParameterTypeValidator parameters = new MapperMethodParameterTypeValidator();
        passes(parameters, "countGood", "countEntity", "countPage");
        fails(parameters, "countPlain", "的输入参数实体必须继承");
        fails(parameters, "countFirstJava", "的输入参数实体必须继承");
        fails(parameters, "countBadPo", "的输入参数实体必须以PO结尾");
        fails(parameters, "countMisplacedPO", "的输入参数实体必须放在data.po包或其子包下");

        MapperMethodReturnTypeValidator returns = new MapperMethodReturnTypeValidator();
        // a PageInfo whose type argument is a generic type or an interface is only logged
        passes(returns, "getGoodPO", "getEntity", "getTableRow", "getPage", "getStringPage", "getMapPage", "listNames");
        fails(returns, "getPlain", "的返回实体必须继承");
        fails(returns, "getBadPo", "的返回实体必须以PO结尾");
        fails(returns, "getMisplacedPO", "的返回实体必须放在data.po包或其子包下");
    }

    @Test
    void serviceParameterAndReturnTypes() {
        // countFirstJava fails the mapper parameter check above but passes here, so the mapper and
        // service validators judge that parameter differently.
        ServiceMethodParameterTypeValidator parameters = new ServiceMethodParameterTypeValidator();
        passes(parameters, "listNames", "countPage", "countFirstJava");
        fails(parameters, "countPlain", "的输入参数实体必须继承sog.base.service.data.dto.BaseReq");
        fails(parameters, "countBadRequest", "的输入参数实体必须以Req结尾");
        fails(parameters, "countMisplacedReq", "的输入参数实体必须放在data.dto.req包或其子包下");

        // getStringPage and getMapPage pass the mapper return check but fail here on the PageInfo
        // type-argument rule. getEntity fails on the BaseResp superclass message built in
        // ServiceMethodReturnTypeValidator.
        ServiceMethodReturnTypeValidator returns = new ServiceMethodReturnTypeValidator();
        passes(returns, "getGoodResp", "getPage", "listNames", "saveFile");
        fails(returns, "getStringPage", "的返回实体PageInfo的泛型必须继承");
        fails(returns, "getMapPage", "的返回实体PageInfo的泛型必须继承");
        fails(returns, "getEntity", "的返回实体必须继承sog.base.service.data.dto.BaseResp");
    }

    @Test
    void dtoPropertiesUseWrapperTypes() {
        // Each validator reports only its own rule: countPlain fails the parameter-type checks yet
        // passes this one.
        ServiceMethodDtoPropertiesValidator validator = new ServiceMethodDtoPropertiesValidator();
        passes(validator, "listNames", "getGoodResp", "countPlain");
        fails(validator, "countPrimitiveReq", "属性count必须使用包装类型");
        fails(validator, "getPrimitiveResp", "属性done必须使用包装类型");
    }

    @Test
    void serviceMethodsDeclareNoCheckedException() {
        // saveFile passes the service return-type check above but fails here because it declares
        // IOException.
        ServiceMethodThrowExceptionValidator validator = new ServiceMethodThrowExceptionValidator();
        passes(validator, "saveState", "getGoodResp");
        fails(validator, "saveFile", "不能声明抛出受检异常java.io.IOException");
    }

    @Test
    void transactionalNeedsATransactionManager() {
        // A refreshed empty context has no PlatformTransactionManager bean, so annotated methods
        // fail while the unannotated savePlain passes.
        GenericApplicationContext withoutManager = new GenericApplicationContext();
        withoutManager.refresh();
        ServiceTransactionalValidator validator = new ServiceTransactionalValidator(withoutManager);
        assertThatCode(() -> validator.validate(null, method(Fixtures.Transactions.class, "savePlain"))).doesNotThrowAnyException();
        assertThatThrownBy(() -> validator.validate(null, method(Fixtures.Transactions.class, "saveTransactional")))
                .hasMessageContaining("使用了@Transactional，但未配置事务管理器");
        assertThatThrownBy(() -> validator.validate(null, method(Fixtures.TransactionalClass.class, "saveAll")))
                .hasMessageContaining("使用了@Transactional");

        GenericApplicationContext withManager = new GenericApplicationContext();
        // Registering any bean of the manager type, here a Mockito mock, is enough for the same
        // method to pass, because the validator only counts bean names.
        withManager.registerBean(PlatformTransactionManager.class, () -> Mockito.mock(PlatformTransactionManager.class));
        withManager.refresh();
        assertThatCode(() -> new ServiceTransactionalValidator(withManager).validate(null,
                method(Fixtures.TransactionalClass.class, "saveAll"))).doesNotThrowAnyException();
    }

    /**
     * These three local interfaces exist only to carry an EnableApiMethod annotation of each type,
     * which typeCheck copies into the cache.
     */
    @EnableApiMethod(type = ApiMethodType.INNER)
    interface Inner {
    }

    @EnableApiMethod(type = ApiMethodType.OUTER)
    interface Outer {
    }

    @EnableApiMethod(type = ApiMethodType.DEFAULT)
    interface Default {
    }

    /**
     * Stores the annotation under the service's class name, then validates getPing; a null message
     * means the call must pass. The entry stays in the static cache until the next call for the
     * same service overwrites it.
     */
    private static void typeCheck(Class<?> service, Class<?> annotated, String message) {
        ServiceMethodCache.enableApiMethodCache.put(service.getName(), annotated.getAnnotation(EnableApiMethod.class));
        Method method = method(service, "getPing");
        if (message == null) {
            assertThatCode(() -> new ApiMethodTypeValidator().validate(null, method)).doesNotThrowAnyException();
        } else {
            assertThatThrownBy(() -> new ApiMethodTypeValidator().validate(null, method)).hasMessageContaining(message);
        }
    }

    @Test
    void serviceTypeDecidesItsPackage() {
        // INNER is allowed only under api.inner.service and OUTER only under api.outer.service.
        // DEFAULT must be under service but outside both of those, which OtherFixture, outside any
        // service package, fails.
        typeCheck(InnerFixture.class, Inner.class, null);
        typeCheck(DefaultFixture.class, Inner.class, "只能在api.inner.service包或其子包下");
        typeCheck(OuterFixture.class, Outer.class, null);
        typeCheck(InnerFixture.class, Outer.class, "只能在api.outer.service包或其子包下");
        typeCheck(DefaultFixture.class, Default.class, null);
        typeCheck(InnerFixture.class, Default.class, "不能在api.inner.service包或其子包下");
        typeCheck(OuterFixture.class, Default.class, "不能在api.outer.service包或其子包下");
        typeCheck(OtherFixture.class, Default.class, "只能在service包或其子包下");
    }

    @Test
    void mappersImplementBaseCrudMapperAndEndInMapper() {
        // The mapper handler is given a package name. The recorder validator throws nothing and
        // only collects the names of the methods it is handed.
        GenericApplicationContext context = new GenericApplicationContext();
        context.refresh();
        java.util.List<String> checked = new ArrayList<>();
        MapperCodeValidator<Method> recorder = (validator, method) -> checked.add(method.getName());
        DefaultMapperCodeValidatorHandler handler = new DefaultMapperCodeValidatorHandler(context, new ArrayList<>(Collections.singletonList(recorder)));
        handler.validate(null, GoodMapper.class.getPackage().getName());
        // Only getById reaches the validators for the good package, so the methods GoodMapper
        // inherits are not passed on.
        org.assertj.core.api.Assertions.assertThat(checked).containsExactly("getById");
        assertThatThrownBy(() -> handler.validate(null, NotCrudMapper.class.getPackage().getName()))
                .hasMessageContaining("必须继承 sog.base.service.repository.mapper.BaseCrudMapper");
        assertThatThrownBy(() -> handler.validate(null, EntityDao.class.getPackage().getName()))
                .hasMessageContaining("EntityDao 必须以Mapper结尾");
    }

    /**
     * Registers the class as the only bean and runs just MethodNamingValidator. Every case using
     * this helper must throw.
     */
    private static void serviceHandler(Class<?> serviceClass, String message) {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(serviceClass);
        context.refresh();
        java.util.List<ServiceCodeValidator> validators = new ArrayList<>();
        validators.add(new MethodNamingValidator());
        DefaultServiceCodeValidatorHandler handler = new DefaultServiceCodeValidatorHandler(context, validators);
        assertThatThrownBy(() -> handler.validate(null)).hasMessageContaining(message);
    }

    @Test
    void servicesExtendAbstractCrudServiceAndEndInServiceImpl() {
        // The class-level rules are the AbstractCrudService superclass and the ServiceImpl suffix.
        // RuleServiceImpl meets both, so its method name is what fails.
        serviceHandler(Fixtures.PlainService.class, "PlainService 必须继承 sog.base.service.service.AbstractCrudService");
        serviceHandler(Fixtures.BadNamedService.class, "BadNamedService 必须以ServiceImpl结尾");
        serviceHandler(Fixtures.RuleServiceImpl.class, "方法:fetchPing 命名不规范");
    }
}
