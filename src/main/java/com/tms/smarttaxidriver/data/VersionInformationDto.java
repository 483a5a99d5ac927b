/*
 * Carries a version number and its file list, and converts it to and from a line-based text form.
 * In that form the first line is the version and each following non-empty line is one file in
 * FileUpdateDto's own strict form. FromStrictString reads what ToStrictString writes.
 */
package com.tms.smarttaxidriver.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

//Класс для передачи данных об информация о версии
public class VersionInformationDto {
    //Номер версии
    public String version;
    //Список файлов
    public FileUpdateDto [] files;

    @Override
    public String toString() {

        String filesStr = "";
        // files must be non-null here; each file adds one line ending in a newline.
        for (FileUpdateDto file : files) {
            filesStr += file.toString() + "\n";
        }

        return String.format("Version %s has files as follows:\n%s", version, filesStr);
    }

    //Возвращает информацию о версии со всем данными о ней в формате строки
    //Учитывается несколько файлов в списке
    public String ToStrictString() {
        String filesStr = "";
        for (FileUpdateDto file : files) {
            filesStr += file.ToStrictString() + "\n";
        }

        return version + "\n" + filesStr;
    }

    //Получение версии из строкового представления
    public static VersionInformationDto FromStrictString(String strictString) {
        // For example, "2.1\nA\nB\n" splits into "2.1", "A" and "B", because split drops trailing
        // empty strings. The loop also skips empty lines, so the final newline written by
        // ToStrictString adds no file.
        String [] data = strictString.split("\n");
        List<FileUpdateDto> files = new ArrayList<>();

        for (int i = 1; i < data.length; i++) {
            if (!TextUtils.isEmpty(data[i])) {
                FileUpdateDto file = FileUpdateDto.FromStrictString(data[i]);
                files.add(file);
            }
        }

        VersionInformationDto updateData = new VersionInformationDto();
        // The first line is always taken as the version; an empty input gives an empty version and
        // no files.
        updateData.version = data[0];
        updateData.files = files.toArray(new FileUpdateDto[files.size()]);

        return updateData;
    }
}
