package nz.co.meldavia.android.service;

/**
 * Interface for a process that can report whether it has been stopped.
 */
public interface JSAStoppableProcess
{
    /**
     * Determines whether this process has been stopped.
     * @return true if the process is stopped, false otherwise.
     */
    public boolean isStopped();
}
