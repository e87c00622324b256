/*
 * Maps AvatarCore error names to integer codes, 0 for success and negative values for failures,
 * and converts a raw code back to its constant.
 */
package ai.vallavex.avatarkit.avatar

/**
 * AvatarCore 错误码
 */
enum class AvatarErrorCode(val code: Int) {
    /**
     * 成功
     */
    SUCCESS(0),
    
    /**
     * 无效参数
     */
    INVALID_PARAMETER(-1),
    
    /**
     * 内存分配失败
     */
    MEMORY_ALLOCATION(-2),
    
    /**
     * 未初始化
     */
    NOT_INITIALIZED(-3),
    
    /**
     * 数据格式无效
     */
    INVALID_DATA_FORMAT(-4),
    
    /**
     * 计算失败
     */
    COMPUTATION_FAILED(-5),
    
    /**
     * 角色未找到
     */
    CHARACTER_NOT_FOUND(-6),
    
    /**
     * 版本不匹配
     */
    VERSION_MISMATCH(-7);
    
    companion object {
        /**
         * 从整数错误码转换
         */
        fun fromCode(code: Int): AvatarErrorCode {
            // Scans all constants linearly. An unknown code, such as -8 or 1, maps to
            // COMPUTATION_FAILED instead of throwing.
            return values().find { it.code == code } ?: COMPUTATION_FAILED
        }
    }
}
