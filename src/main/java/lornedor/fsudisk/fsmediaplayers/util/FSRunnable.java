/*
 * Lets a task carry one argument: the object given to the constructor is stored, and run() hands
 * it to run(Object) when the task executes.
 */
package lornedor.fsudisk.fsmediaplayers.util;

public abstract class FSRunnable implements Runnable
{
    //构造函数
    public FSRunnable()
    {
        user = null;
    }

    public FSRunnable(Object user)
    {
        this.user = user;
    }

    //成员变量
    private final Object user;

    //重定义run
    @Override
    public void run()
    {
        run(user);
    }

    //带参数的执行函数
    public abstract void run(Object arg);
}
