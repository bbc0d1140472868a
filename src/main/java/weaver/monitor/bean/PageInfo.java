package weaver.monitor.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of a list, and the size of the whole list.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageInfo<T> {
    private List<T> content;
    private long totalSize;

    /**
     * A page that is the whole list.
     */
    public PageInfo(List<T> content) {
        this.content = content;
        this.totalSize = content.size();
    }
}
