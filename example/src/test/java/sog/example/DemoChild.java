package sog.example;

import com.baomidou.mybatisplus.annotation.TableName;

import sog.example.data.entity.Demo;

/** An entity that extends BaseEntity only through Demo. */
@TableName("example_demo")
public class DemoChild extends Demo {
}
