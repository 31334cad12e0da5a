package com.telrator.cmdline.encryptionutil.menu;

/**
 * When this menu is run it will execute a task.
 */
class TaskMenu extends Menu {
    private Task taskRunner;

    TaskMenu() {
    }

    void setTaskRunner(Task taskRunner) {
        this.taskRunner = taskRunner;
    }

    @Override
    public void run() {
        // The task runs before the base menu logic, so any parameters or state it sets are in
        // place before the next menu is chosen; a null task just passes through.
        if (taskRunner != null) {
            taskRunner.run();
        }
        super.run();
    }
}
